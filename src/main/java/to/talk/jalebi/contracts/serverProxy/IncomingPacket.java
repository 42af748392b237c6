/*
 * Pairs a received IPacket with the entity it arrived for. Every IPacket method forwards to the
 * wrapped packet, so a change made through this wrapper changes that packet too.
 */
package to.talk.jalebi.contracts.serverProxy;

import java.util.List;
import java.util.Map;

public class IncomingPacket implements IPacket
{
    /**
     * Entity as given by the creator; it is returned unchanged and never checked.
     */
    private String mEntity;

    /**
     * Target of every forwarded call; the constructor does not check it, so a null packet makes
     * each IPacket method throw NullPointerException.
     */
    private IPacket mPacket;

    public IncomingPacket(String entity, IPacket packet)
    {
        mEntity = entity;
        mPacket = packet;
    }

    public String getEntity()
    {
        return mEntity;
    }

    @Override
    public void addAttribute(String key, String value)
    {
        mPacket.addAttribute(key, value);
    }

    @Override
    public void addChild(IPacket childPacket)
    {
        mPacket.addChild(childPacket);
    }

    @Override
    public boolean is(String packetName)
    {
        return mPacket.is(packetName);
    }

    @Override
    public String getAttribute(String key)
    {
        return mPacket.getAttribute(key);
    }

    @Override
    public void setText(String text)
    {
        mPacket.setText(text);
    }

    @Override
    public void setNamespace(String namespace)
    {
        mPacket.setNamespace(namespace);
    }

    @Override
    public String getNamespace()
    {
        return mPacket.getNamespace();
    }

    @Override
    public String getName()
    {
        return mPacket.getName();
    }

    @Override
    public Map<String, String> getAttrs()
    {
        return mPacket.getAttrs();
    }

    @Override
    public List<IPacket> getChildren()
    {
        return mPacket.getChildren();
    }

    @Override
    public String getText()
    {
        return mPacket.getText();
    }

    @Override
    public boolean hasAttr(String attrName)
    {
        return mPacket.hasAttr(attrName);
    }

    @Override
    public void removeAttr(String attrName)
    {
        mPacket.removeAttr(attrName);
    }

    @Override
    public boolean hasChild(String childName)
    {
        return mPacket.hasChild(childName);
    }

    @Override
    public IPacket getChild(String childName)
    {
        return mPacket.getChild(childName);
    }

    @Override
    public boolean hasChildren()
    {
        return mPacket.hasChildren();
    }
}
