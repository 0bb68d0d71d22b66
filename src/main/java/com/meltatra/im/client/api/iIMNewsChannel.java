/*
 * Exposes a server topic as a news channel. Posted messages go through the session's connection
 * factory and are cached by message id. Server message events update that cache and notify the
 * NewsChannelListener held in _listener. The destination-string constructor creates the topic on
 * the server, sets its access level and joins it; the Topic constructors delegate to
 * iIMConference. close drops the listener before deleting the topic.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;

/**
 * class iIMNewsChannel
 * 
 *  
 */
public class iIMNewsChannel extends iIMConference implements NewsChannel, MessageListener {

    public iIMNewsChannel(iIMSession s, Topic t, NewsChannelListener listener) throws CollaborationException {
        super(s, t, listener,null);
    }

    public iIMNewsChannel(iIMSession s, String destination, NewsChannelListener listener, int defaultAccess) throws com.sun.im.service.CollaborationException {
        super(s);

        _listener = listener;
        // create Topic
        createNewTopic(destination, defaultAccess);

        // register message listener for Topic       
        _join();
    }

    public iIMNewsChannel(iIMSession s, Topic t) throws CollaborationException {
    	super(s,t);
    }
    
    /**
     * The topic pairs the destination with the connection factory's server name and is registered
     * on the server before its access level is set.
     */
    private void createNewTopic(String destination, int accessLevel) throws CollaborationException {
        _destination = new Topic(destination, _session.connectionFactory.getServerName());
        _session.connectionFactory.addTopic((Topic) _destination);
        _setAccess(accessLevel);
    }

    public void addMessage(Message message) throws com.sun.im.service.CollaborationException {
        _join();
        _session.connectionFactory.addMsg(((iIMMessage)message).getNetMessage());
        _messages.put(message.getMessageId(), message);
    }

    /**
     * Unknown message ids are ignored; a known one is deleted on the server first and only then
     * dropped from the local cache.
     */
    public void removeMessage(String messageId) throws com.sun.im.service.CollaborationException {
        iIMMessage m = (iIMMessage)_messages.get(messageId);
        if (m != null) {
            _join();
            _session.connectionFactory.delMsg((Topic) _destination, m.getNetMessage());
            _messages.remove(messageId);
        }
    }
    /**
     * The listener sees the new message before it enters the _messages cache.
     */
    public void messageAdded(MessageEvent e) {
        iIMSessionFactory.debug("message received in New channel " + _destination.getUID());

        // convert to iIMMessage
        iIMMessage m = new iIMMessage(_session, e.getMsg());
        if (_listener != null) {
            ((NewsChannelListener)_listener).onMessageAdded(m);
        }
        _messages.put(m.getMessageId(), m);
    }

    /**
     * Events for ids that are not in the cache are ignored, so the listener hears only of removals
     * of messages this channel holds.
     */
    public void messageDeleted(MessageEvent e) {
        iIMMessage m = (iIMMessage)_messages.get(e.getMsgId());
        if (m != null){
            if (_listener != null) {
                ((NewsChannelListener)_listener).onMessageRemoved(m.getMessageId());
            }        
            _messages.remove(m.getMessageId());
        }
    }

    public void close() throws com.sun.im.service.CollaborationException {
        _listener = null;
        _session.connectionFactory.delTopic((Topic)_destination);
    }

    public void modifyMessage(String messageId, Message message) throws com.sun.im.service.CollaborationException {
    	// Not supported
    }

    /**
     * Uses the wrapping constructor, so the result counts as received and sendStatus and sendReply
     * accept it.
     */
    public Message createMessage() {
        TopicMsg newMsg = new TopicMsg();
        newMsg.addTo((Topic) _destination);
        return new iIMMessage(_session, newMsg);
    }

    public InviteMessage createInviteMessage() {
    	//to be implemented     	
        return null;
    }
    
    public void subscribe(NewsChannelListener listener) throws com.sun.im.service.CollaborationException {
        _listener = listener;
        _join();
    }

    /**
     * Drops the first six characters of the UID, so the UID must be at least that long or
     * substring throws.
     */
    public String getDestination() {
        // strip the destination type prefix from the UID
        return _destination.getUID().substring(6);
    }
}
