/*
 * Contract for a named, namespaced tree node with string attributes, optional text and ordered
 * child packets. Callers build it with add and set calls and read it back with lookups by name.
 */
package to.talk.jalebi.contracts.serverProxy;

import java.util.List;
import java.util.Map;

public interface IPacket
{
    public void addAttribute(String key, String value);

    public void addChild(IPacket childPacket);

    /**
     * Name test that Packet's hasChild and getChild use to find children; Packet's version ignores
     * case.
     */
    public boolean is(String packetName);

    public String getAttribute(String key);

    public void setText(String text);

    public void setNamespace(String namespace);

    public String getNamespace();

    public String getName();

    public Map<String, String> getAttrs();

    public List<IPacket> getChildren();

    public String getText();

    public boolean hasAttr(String attrName);

    public void removeAttr(String attrName);

    public boolean hasChild(String childName);

    public IPacket getChild(String childName);

    public boolean hasChildren();

}
