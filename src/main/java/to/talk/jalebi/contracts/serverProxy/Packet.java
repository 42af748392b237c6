/*
 * Mutable in-memory IPacket made of a name, a HashMap of attributes, an ArrayList of children in
 * insertion order, and text and namespace that both start null. hasChild and getChild scan the
 * child list from the start and test each child with its own is method.
 */
package to.talk.jalebi.contracts.serverProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Packet implements IPacket
{
    private String mName;

    private Map<String, String> mAttrs;

    private List<IPacket> mChildren;

    private String mText;

    private String mNamespace;

    public Packet(String name)
    {
        mName = name;
        mAttrs = new HashMap<String, String>();
        mChildren = new ArrayList<IPacket>();
        mText = null;
        mNamespace = null;
    }

    @Override
    public void addAttribute(String key, String value)
    {
        // put replaces the value of a key that is already present, so only the last value is kept.
        mAttrs.put(key, value);
    }

    @Override
    public void addChild(IPacket childPacket)
    {
        mChildren.add(childPacket);
    }

    @Override
    public boolean is(String packetName)
    {
        // Case-insensitive, so a packet named "Message" answers true to is("message"); a null name
        // makes this throw NullPointerException.
        return mName.equalsIgnoreCase(packetName);
    }

    @Override
    public String getAttribute(String key)
    {
        // Returns null both when the key is absent and when it was stored with a null value;
        // hasAttr tells the two cases apart.
        return mAttrs.get(key);
    }

    @Override
    public void setText(String text)
    {
        mText = text;
    }

    @Override
    public void setNamespace(String namespace)
    {
        mNamespace = namespace;
    }

    @Override
    public String getNamespace()
    {
        return mNamespace;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public Map<String, String> getAttrs()
    {
        // Returns the live map, not a copy, so edits made through it change this packet.
        return mAttrs;
    }

    @Override
    public List<IPacket> getChildren()
    {
        // Returns the live list, so adding to it has the same effect as addChild.
        return mChildren;
    }

    @Override
    public String getText()
    {
        return mText;
    }

    @Override
    public boolean hasAttr(String attrName)
    {
        return mAttrs.containsKey(attrName);
    }

    @Override
    public void removeAttr(String attrName)
    {
        mAttrs.remove(attrName);
    }

    @Override
    public boolean hasChild(String childName)
    {
        for (IPacket child : mChildren)
        {
            if (child.is(childName))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public IPacket getChild(String childName)
    {
        // Returns the first matching child in insertion order, or null if none match; with two
        // "item" children, only the first can be reached this way.
        for (IPacket child : mChildren)
        {
            if (child.is(childName))
            {
                return child;
            }
        }

        return null;
    }

    @Override
    public boolean hasChildren()
    {
        return mChildren.size() > 0;
    }
}
