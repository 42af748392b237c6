/*
 * Allows a retry only for SERVICE_UNAVAILABLE failures, at most three times per instance. The
 * counter is never reset, so after three tryingAgain calls shouldTry returns false.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.protocol.LoginFailureReason;

public class SimpleRetrialStrategy implements IRetrialStrategy<LoginFailureReason>{

	int numberOfTries = 0;
	int maxTries = 3;

	@Override
	public boolean shouldTry(LoginFailureReason result)
	{
		if(result.equals(LoginFailureReason.SERVICE_UNAVAILABLE)
				&& numberOfTries < maxTries)
			return true;
		else
			return false;
	}

	@Override
	public void tryingAgain()
	{
		numberOfTries++;
	}

}
