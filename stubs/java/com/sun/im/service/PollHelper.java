// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A poll and its document form, the body of a net/poll message.
 */
public class PollHelper implements Poll {
	String _question;
	String[] _answers;

	public PollHelper(String question, String[] answers) {
		_question = question;
		_answers = answers;
	}

	/**
	 * Parses the document that toString() gives.
	 */
	public PollHelper(String document) throws CollaborationException {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(document)));
			_question = d.getElementsByTagName("question").item(0).getTextContent();
			NodeList answers = d.getElementsByTagName("answer");
			_answers = new String[answers.getLength()];
			for (int i = 0; i < _answers.length; i++) {
				_answers[i] = answers.item(i).getTextContent();
			}
		} catch (Exception e) {
			throw new CollaborationException("invalid poll: " + e);
		}
	}

	public String getQuestion() {
		return _question;
	}

	public String[] getAnswers() {
		return _answers;
	}

	/**
	 * Gives the reply body: the index of the answer among getAnswers().
	 */
	public Object parseAnswer(String answer) throws CollaborationException {
		for (int i = 0; i < _answers.length; i++) {
			if (_answers[i].equals(answer)) {
				return Integer.toString(i);
			}
		}
		throw new CollaborationException("not an answer of this poll: " + answer);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("<poll><question>").append(escape(_question)).append("</question>");
		for (int i = 0; i < _answers.length; i++) {
			sb.append("<answer>").append(escape(_answers[i])).append("</answer>");
		}
		return sb.append("</poll>").toString();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
