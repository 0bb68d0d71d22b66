package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 * Adapter exposing a network-layer iIMPrincipal as a CollaborationPrincipal; every getter
 * delegates to the wrapped principal.
 */
public class iIMCollaborationPrincipal implements CollaborationPrincipal
{
	private iIMPrincipal _principal;

	public iIMCollaborationPrincipal(iIMPrincipal principal) throws CollaborationException
	{
		_principal = principal;
	}

	public iIMPrincipal getiIMPrincipal()
	{
		return _principal;
	}

   /**
    * Get principal's name.
    *
    * @return name of the principal
    */
	public String getName()
	{
		return _principal.getName();
	}

   /**
    * Get the principal's Domain name, taken from its user id.
    */
	public String getDomainName()
	{
		return StringUtility.getDomainFromAddress(_principal.getUID(), null);
	}

   /**
    * Get the display name of the principal
    *
    * @return the display name of the principal
    */
	public String getDisplayName()
	{
	    return _principal.getDisplayName();
	}
   /**
    * Get the user id of the principal
    *
    * @return the user id of the principal  
    */
	public String getUID()
	{
	    return _principal.getUID();
	}

	public String toString()
	{
		return _principal.toString();
	}
	
	public int hashCode()
	{
		return _principal.hashCode();
	}

	/**
	 * Equality is by user id only, so principals with the same uid but different display names are
	 * equal. A null or foreign argument gives false.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof iIMCollaborationPrincipal && ((iIMCollaborationPrincipal)o).getUID().equals(getUID()))
			return true;
		else
			return false;
	}

}
