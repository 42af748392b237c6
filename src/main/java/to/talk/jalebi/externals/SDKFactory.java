/*
 * Lazily creates one Facebook instance per factory and returns that same object on every later
 * call.
 */
package to.talk.jalebi.externals;

import to.talk.jalebi.externals.facebook.Facebook;

public class SDKFactory {
	IFacebook facebook = null; 
	public IFacebook getFacebookInstance(){
		if(facebook==null)
			facebook = new Facebook();
		return facebook;
	}
}
