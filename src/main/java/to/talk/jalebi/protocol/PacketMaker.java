/*
 * Builds the outgoing XMPP stanzas for the chat client as trees of Packet nodes, one factory
 * method per stanza kind, each returning a new IPacket that the caller sends or extends. Most
 * methods use anonymous Packet subclasses whose instance initializers call addAttribute and
 * addChild, so each tree is complete when the constructor returns. Stanzas that need an id get a
 * new one from Utils.generateUniqueId on every call. Login uses makeBoostPacketWithoutPresence and
 * then addPresenceToBoost, which nests a presence stanza inside the boost. The Google
 * shared-status update is rebuilt from the query packet the server returned earlier.
 */
package to.talk.jalebi.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.contracts.app.IFeatureConfig;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.Packet;
import to.talk.jalebi.utils.Utils;

public class PacketMaker {
    private IFeatureConfig mConfig = FeatureConfig.getInstance();

    /**
     * <message to=fullJid id=cid>
     * <body>text</body>
     * <request xmlns='urn:xmpp:receipts' />
     * <active xmlns='http://jabber.org/protocol/chatstates' />
     * </message>
     */
    public IPacket makeChatMessagePacket(final ProtocolMessage message) {
        // The message id is the message's cid, the same value makeReceiptPacket writes into a
        // receipt child's id attribute. The body is followed by a receipt request and an active
        // chat state, in that order.
        return new Packet("message") {{
            addAttribute("to", message.getTo());
            addAttribute("type", "chat");
            addAttribute("id", message.getCid());
            addChild(new Packet("body") {{
                setText(message.getText());
            }});

            addChild(new Packet("request") {{
                addAttribute("xmlns", "urn:xmpp:receipts");
            }});

            addChild(new Packet("active") {{
                addAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            }});
        }};
    }

    public IPacket makeReceiptPacket(final ProtocolReceipt receipt) {

        // The outer message gets a new unique id of its own, while the receipt child carries the
        // acknowledged message's cid as id together with its sid. The child name comes from
        // getChildPacketName, so a READ receipt yields a read element and a DELIVERY receipt a
        // received element.
        return new Packet("message") {
            {
                addAttribute("to", receipt.getTo());
                addAttribute("id", Utils.generateUniqueId());

                addChild(new Packet(getChildPacketName(receipt)) {{
                    addAttribute("xmlns", "urn:xmpp:receipts");
                    addAttribute("id", receipt.getCid());
                    addAttribute("sid", receipt.getSid());
                }});
            }
        };

    }

    /**
     *
     <boost>
     <access-token>token</access-token>
     <resource>TALKTO_ANDROID</resource>
     <features>
     <enable-gtalk-o-auth/>
     <enable-vcard-roster-push-to-mrs/>
     <disable-tilda/>
     </features>
     </boost>
     */
    public IPacket makeBoostPacket(final Credential credential, final List<ProtocolFeatures> optionalFeatures) {
        // Children always come in the order access token, resource, features. Each requested
        // feature becomes an empty element named by its description, in list order. An empty list
        // gives an empty features element.
        return new Packet("boost") {
            {
                addChild(new Packet("access-token") {{
                    setText(credential.getAuthString());
                }});

                addChild(new Packet("resource") {{
                    setText("TALKTO_ANDROID");
                }});

                addChild(new Packet("features") {{
                    for (ProtocolFeatures feature : optionalFeatures) {
                        addChild(new Packet(feature.getDescription()));
                    }
                }});
            }
        };
    }

    /**
     *
     <presence id="8bcc6487-9a94-4516-8c3f-9e35f2cd720f">
     <show>chat</show>
     <status/>
     <device>phone</device>
     <device-name>android</device-name>
     <version>versionNumber</version>
     </presence>
     */
    public IPacket makeAvailablePresencePacket(final ProtocolAccountPresence myPresence) {
        // The id is computed outside the anonymous subclass so that its initializer can capture it
        // as an effectively final local.
        String id = Utils.generateUniqueId();
        return new Packet("presence") {
            {

                addAttribute("id", id);
                addChild(new Packet("show") {{

                    // The account presence type goes in verbatim; for example a default
                    // ProtocolAccountPresence sends chat.
                    setText(myPresence.getType());
                }});
                addChild(makeStatusPacket(myPresence));
                // Inside the initializer, this is the presence packet being built, so device,
                // device-name and version are appended after show and status.
                addRichPresence(this);
            }
        };
    }

    /**
     *
     <iq type='set' id='ap1'>
     <query xmlns='http://talk.to/extension#reflection'/>
     </iq>
     */
    public IPacket makeEnableReflectionPacket() {
        return new Packet("iq") {{
            addAttribute("type", "set");
            addAttribute("id", Utils.generateUniqueId());
            addChild(new Packet("query") {{
                addAttribute("xmlns", "http://talk.to/extension#reflection");

            }});
        }};
    }

    /**
     *
     <message to=fullJid>
     <paused xmlns="http://jabber.org/protocol/chatstates"/>
     </message>
     *<inactive xmlns="http://jabber.org/protocol/chatstates"/>
     *<gone xmlns="http://jabber.org/protocol/chatstates"/>
     */
    public IPacket makeChatStatePacket(String to, ChatState state) {

        // The state is converted to an element name once, before building, and that name becomes
        // the only child of a message that has no id or type.
        final String chatState = ChatState.convert(state);

        return new Packet("message") {{

            addAttribute("to", to);
            addChild(new Packet(chatState) {{

                addAttribute("xmlns", "http://jabber.org/protocol/chatstates");

            }});
        }};
    }


    public IPacket makeUnavailablePresencePacket() {
        return new Packet("presence") {{

            // Carries only type unavailable, with no id, recipient or children.
            addAttribute("type", "unavailable");
        }};
    }

    /**
     *
     <iq type='get' to='example.com' from='private-xmpp-1@example.com' id='100'  >
     <get-contacts xmlns='http://talk.to/extension#mr'><mr-version>3162</mr-version></get-contacts>
     </iq>
     */

    public IPacket makeMetaRosterRequestPacket(final String to, final String fullJid, final String version) {
        // The version text is sent exactly as given, such as 3162 in the sample above, and from is
        // set to the fullJid argument.
        String id = Utils.generateUniqueId();
        return new Packet("iq") {{

            addAttribute("type", "get");
            addAttribute("to", to);
            addAttribute("from", fullJid);
            addAttribute("id", id);

            addChild(new Packet("get-contacts") {{
                addAttribute("xmlns", "http://talk.to/extension#mr");

                addChild(new Packet("mr-version") {{
                    setText(version);
                }});
            }});
        }};
    }

    /**
     *
     <iq type='set' id='1747db90-5116-402f-bedf-13f901307af7'>
     <query xmlns='jabber:iq:roster'>
     <item jid=contactJID name=nickName>
     <group>From GTalk</group>
     </item>
     </query>
     </iq>
     */
    public IPacket updateRosterContactPacket(String fullJid, String contactJID, String nickName, List<String> folderList) {
        // Built step by step rather than with initializers because the number of group children
        // depends on folderList. There is one group per folder, in list order. An empty list gives
        // an item with no group, and a null list throws NullPointerException at the loop.
        IPacket iq = new Packet("iq");
        iq.addAttribute("type", "set");

        iq.addAttribute("id", Utils.generateUniqueId());
        IPacket query = new Packet("query");
        query.addAttribute("xmlns", "jabber:iq:roster");

        IPacket item = new Packet("item");
        item.addAttribute("jid", contactJID);
        item.addAttribute("name", nickName);
        for (String folder : folderList) {
            IPacket group = new Packet("group");
            group.setText(folder);
            item.addChild(group);
        }

        query.addChild(item);
        iq.addChild(query);
        return iq;
    }


    /**
     * <presence type="subscribed" to=contactJid id="..."/>
     * <presence to=contactJid type="subscribe" />
     */

    public IPacket makeSubscriptionPacket(String contactJid, String type) {
        // The type is written through unchanged, so the caller picks the meaning, for example
        // subscribe to request a subscription or subscribed to grant one.
        IPacket request = new Packet("presence");
        request.addAttribute("to", contactJid);
        request.addAttribute("type", type);
        String id = Utils.generateUniqueId();
        request.addAttribute("id", id);
        return request;
    }

    private void addRichPresence(IPacket packet) {
        // Appends three fixed children in the order device, device-name, version. The version text
        // is read from AppConfiguration.versionNumber at each call.
        packet.addChild(new Packet("device") {{
            setText("phone");
        }});

        packet.addChild(new Packet("device-name") {{
            setText("android");
        }});

        packet.addChild(new Packet("version") {{

            setText(AppConfiguration.versionNumber);
        }});
    }

    /**
     * Add presence to final boost.
     */
    public void addPresenceToBoost(IPacket boostPacket, ProtocolAccountPresence presence) {

        // Nests a complete presence stanza, with its own new id, as a child of the given boost
        // packet. The boost must already exist, and calling this twice nests two presence
        // children.
        boostPacket.addChild(makeAvailablePresencePacket(presence));
    }

    public IPacket makeBoostPacketWithoutPresence(Credential credential, List<ProtocolFeatures> optionalFeatures) {
        IPacket boostPacket = makeBoostPacket(credential, optionalFeatures);

        // The roster-ver child with text none is appended after features only when the vCard
        // roster push feature is in the list. Otherwise the result is exactly what makeBoostPacket
        // builds.
        if (optionalFeatures.contains(ProtocolFeatures.ENABLE_VCARD_ROSTER_PUSH_TO_MRS)) {
            boostPacket.addChild(new Packet("roster-ver") {{
                setText("none");
            }});
        }
        return boostPacket;
    }

    public IPacket makePresenceSyncRequestPacket(String entity) {
        return new Packet("iq") {{
            addAttribute("type", "get");

            // The target is whatever Utils.getJid returns for entity, and the get asks for version
            // 2 of the shared-status data.
            addAttribute("to", Utils.getJid(entity));

            addAttribute("id", Utils.generateUniqueId());
            addChild(new Packet("query") {{
                addAttribute("xmlns", "google:shared-status");
                addAttribute("version", "2");
            }});
        }};
    }

    public IPacket makeVCardRequestPacket(final String jid) {
        return new Packet("iq") {{

            addAttribute("id", Utils.generateUniqueId());
            addAttribute("to", jid);
            addAttribute("type", "get");

            addChild(new Packet("vCard") {{
                addAttribute("xmlns", "vcard-temp");
                addAttribute("x-only-base64encodedimage-required", "true");
            }});
        }};
    }

    /**
     * <iq type="set" id="1">
     <query xmlns="google:shared-status" version="2">
     <show>away</show>
     <status>Away with status</status>
     <invisible value="true"/>
     <status-list show="away">
     <status>Away status</status>
     </status-list>
     <status-list show="offline">
     <status>Invisible status</status>
     </status-list>
     </query>
     </iq>
     */

    public IPacket makeGooglePresenceSyncPacket(ProtocolAccountPresence presence, IPacket previousGooglePresence) {
        // Precondition: previousGooglePresence must contain a query child, because its result is
        // dereferenced at once.
        IPacket query = previousGooglePresence.getChild("query");
        IPacket currentStatus = query.getChild("status");
        IPacket currentShow = query.getChild("show");
        IPacket currentVisibility = new Packet("invisible");

        // For invisible, the previous show and status are kept as they were. Any other type
        // rebuilds both from presence. For example, type away with status lunch gives invisible
        // value false, a status of lunch, and a show converted through GooglePresenceType and
        // lower-cased.
        if (!presence.getType().equals("invisible")) {
            currentVisibility.addAttribute("value", "false");
            currentStatus = makeStatusPacket(presence);
            currentShow = makeShowPacket(presence);
        } else {
            currentVisibility.addAttribute("value", "true");
        }


        // Keyed by each status-list's show attribute, so when two lists share a show value only
        // the later one is kept. HashMap also gives no fixed order when the lists are added back.
        final Map<String, IPacket> statusList = new HashMap<String, IPacket>();


        populateStatusList(statusList, query);

        return composePresenceChangePacket(currentVisibility, statusList, currentShow, currentStatus);

    }

    private IPacket composePresenceChangePacket(final IPacket currentVisibility, final Map<String, IPacket> statusList, final IPacket finalCurrentShow, final IPacket finalCurrentStatus) {
        // The result is a set iq with a new id whose query children go show, status, invisible,
        // and then every kept status-list.
        return new Packet("iq") {{

            addAttribute("type", "set");
            addAttribute("id", Utils.generateUniqueId());
            addChild(new Packet("query") {{

                addAttribute("xmlns", "google:shared-status");
                addAttribute("version", "2");

                addChild(finalCurrentShow);
                addChild(finalCurrentStatus);
                addChild(currentVisibility);

                for (IPacket packet : statusList.values()) {
                    addChild(packet);
                }

            }});
        }};
    }

    private IPacket makeShowPacket(final ProtocolAccountPresence presence) {
        return new Packet("show") {{
            // The raw account type is mapped through GooglePresenceType, and the lower-cased
            // string of the result becomes the element text.
            setText(GooglePresenceType.convertToGooglePresenceType(presence.getType()).toString().toLowerCase());
        }};
    }

    private IPacket makeStatusPacket(final ProtocolAccountPresence presence) {

        return new Packet("status") {{
            // The text is the stored status, which is the empty string for a default
            // ProtocolAccountPresence.
            setText(presence.getStatus());
        }};


    }

    private void populateStatusList(Map<String, IPacket> statusList, IPacket query) {
        for (IPacket packet : query.getChildren()) {
            // Only children named status-list are collected; the old show, status, invisible and
            // any other children are skipped here.
            if (packet.is("status-list")) {

                statusList.put(packet.getAttribute("show"), packet);
            }
        }
    }

    private String getChildPacketName(ProtocolReceipt receipt) {
        // Compares the receipt type by equals: READ maps to read and DELIVERY maps to received.
        return receipt.getType().equals(ReceiptType.READ) ? "read" : (receipt.getType().equals(ReceiptType.DELIVERY) ? "received" : null);
    }
}
