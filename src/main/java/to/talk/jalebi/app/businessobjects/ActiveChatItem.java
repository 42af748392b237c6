/*
 * One row of the active chats list: a contact, its latest message (which may be null) and an
 * unread count. compareTo gives the list its sort order.
 */
package to.talk.jalebi.app.businessobjects;

public class ActiveChatItem implements Comparable<ActiveChatItem>
{
	private Contact mContact;
	private ChatMessage mLastMessage;
	private int mUnreadCount;

	public ActiveChatItem(Contact contact, ChatMessage lastMessage, int unReadMessageCount)
	{
		mContact = contact;
		mLastMessage = lastMessage;
		mUnreadCount = unReadMessageCount;
	}

	public Contact getContact()
	{
		return mContact;
	}

	public ChatMessage getLastMessage()
	{
		return mLastMessage;
	}

	public int getUnreadCount()
	{
		return mUnreadCount;
	}

	@Override
	public int compareTo(ActiveChatItem otherChatItem)
	{
		// Higher unread count comes first. On a tie, items with a message come before those
		// without, then newer message times come first.
		int comparison = 0;
		
		if (this.mUnreadCount == otherChatItem.getUnreadCount())
		{
			if (this.mLastMessage == null && otherChatItem.getLastMessage() == null)
			{
				comparison = 0;
			}
			else if (this.mLastMessage == null)
			{
				comparison = 1;
			}
			else if (otherChatItem.getLastMessage() == null)
			{
				comparison = -1;
			}
			else
			{
				comparison = otherChatItem.getLastMessage().getTime().compareTo(this.mLastMessage.getTime());
			}
		}
		else
		{
			// The negated difference puts larger counts first: with 5 unread here and 2 in the
			// other item, -(5-2) = -3, so this item sorts earlier.
			comparison = - (this.mUnreadCount - otherChatItem.getUnreadCount());
		}
			
		return comparison;
	}
}
