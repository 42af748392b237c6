/*
 * Holds the proxy session's bookkeeping: its id, the number of server packets received, the client
 * packets acked so far, and two outgoing queues, one sent and awaiting ack and one not yet sent.
 * The id and server packet count are written to the key-value store and mirrored into
 * ErrorReporter custom data, so they outlive the process. The ack count and queues live only in
 * memory. Acks are cumulative: handleNewAck removes the difference from the front of the unacked
 * queue and fires onSent for each packet, while clear() fires onError for every queued packet and
 * wipes the stored values.
 */
package to.talk.jalebi.serverProxy.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.acra.ErrorReporter;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.utils.Utils;

public class SessionData {
	private static final String LOGTAG = "TALKTO_SessionData";
	private static final String DBKEY_SERVER_PACKET_COUNT = "ServerProxy_ServerPacketCount";
	private static final String DBKEY_SESSION_ID = "ServerProxy_SessionId";
	private String mSessionId;
	/**
	 * Cumulative count of client packets the server has acked, reset only by clear().
	 */
	private int mClientPacketsAcked = 0;
	private int mServerPacketCount = 0;
	private List<OutgoingPacket> mUnackedPackets = new ArrayList<OutgoingPacket>();
	private List<OutgoingPacket> mUnsentPackets = new ArrayList<OutgoingPacket>();
	private IKeyValueStore mKeyValueStore;
	/**
	 * Package-private and read once at construction, so config changes later have no effect on
	 * this instance.
	 */
	boolean mLoggingEnabled =  AppConfiguration.getConfig().loggingEnabled();

	public SessionData(IKeyValueStore keyValueStore) {
		mKeyValueStore = keyValueStore;
		mSessionId = keyValueStore.get(DBKEY_SESSION_ID);
		String serverPacketCount = keyValueStore.get(DBKEY_SERVER_PACKET_COUNT);
		// An empty stored count starts at 0. Any other stored text must parse as an int.
		mServerPacketCount = serverPacketCount.length() != 0 ? Integer
				.parseInt(serverPacketCount) : 0;
		ErrorReporter.getInstance().putCustomData("talkto_rsid", mSessionId);
		ErrorReporter.getInstance().putCustomData("talkto_session_server_packets", String.valueOf(mServerPacketCount));
	}

	public String getSessionId() {
		return mSessionId;
	}

	public int getServerPacketCount() {
		return mServerPacketCount;
	}

	public void incrementServerPacketCount() {
		mServerPacketCount ++;
		// Written through on every increment, so a restart resumes from the last count.
		saveServerPacketCountToDb();
	}
	
	public void addToUnackedList(OutgoingPacket packet) {
		mUnackedPackets.add(packet);
	}

	public int getUnackedCount() {
		return mUnackedPackets.size();
	}

	public void addToUnsentList(OutgoingPacket packet) {
		mUnsentPackets.add(packet);
	}
	
	public List<OutgoingPacket> clearUnsentPacketList() {
		// Returns a copy so the caller keeps the packets after the list is emptied.
		List<OutgoingPacket> unsentPacketsCopy = new ArrayList<OutgoingPacket>(mUnsentPackets);
		mUnsentPackets.clear();
		return unsentPacketsCopy;
	}

	public void handleNewAck(int newAck) {
		int oldAck = mClientPacketsAcked;
		// Example: 5 acked before and newAck 8 removes the 3 oldest unacked packets. A newAck at
		// or below the old value removes nothing but still replaces the stored count.
		removeFromUnackedList(newAck - oldAck);
		mClientPacketsAcked = newAck;
	}

	private void removeFromUnackedList(int packetsAcked) {
		if(mLoggingEnabled) {
			Utils.logV(LOGTAG, "Packets to be removed from unack: " + packetsAcked + ", and unacked packet count : "
					+ mUnackedPackets.size());
		}
		Iterator<OutgoingPacket> iter = mUnackedPackets.iterator();
		// Stops early when the queue runs out, so acks beyond the queued packets are ignored.
		// Removal is front-first and assumes the queue is in send order.
		while (iter.hasNext() && packetsAcked > 0) {
			OutgoingPacket packet = iter.next();
			packet.onSent();
			iter.remove();
			packetsAcked --;
		}
		if(mLoggingEnabled) {
			Utils.logV(LOGTAG, "After acking packets, unacked packets remaining : "
					+ mUnackedPackets.size());
		}
	}

	public void setSessionId(String rsid) {
		mSessionId = rsid;
		ErrorReporter.getInstance().putCustomData("talkto_rsid", rsid);
		// Persisted so the same id is read back by the constructor after a restart.
		mKeyValueStore.set(DBKEY_SESSION_ID, mSessionId);
	}

	public List<OutgoingPacket> clearUnackedPacketList() {
		List<OutgoingPacket> unackedPacketsCopy = new ArrayList<OutgoingPacket>(mUnackedPackets);
		mUnackedPackets.clear();
		return unackedPacketsCopy;
	}

	public void clear() {
		mSessionId = "";
		mClientPacketsAcked = 0;
		mServerPacketCount = 0;
		// Every queued packet gets onError before both lists are emptied, so no callback is lost.
		Iterator<OutgoingPacket> iter = mUnackedPackets.iterator();
		while (iter.hasNext()) {
			OutgoingPacket packet = iter.next();
			packet.onError();
		}
		iter = mUnsentPackets.iterator();
		while (iter.hasNext()) {
			OutgoingPacket packet = iter.next();
			packet.onError();
		}
		mUnackedPackets.clear();
		mUnsentPackets.clear();
		clearDb();
	}

	private void clearDb() {
		mKeyValueStore.delete(DBKEY_SERVER_PACKET_COUNT);
		mKeyValueStore.delete(DBKEY_SESSION_ID);
		ErrorReporter.getInstance().putCustomData("talkto_session_server_packets", "sessionCleared");
		ErrorReporter.getInstance().putCustomData("talkto_rsid", "sessionCleared");
	}

	private void saveServerPacketCountToDb() {
		mKeyValueStore.set(DBKEY_SERVER_PACKET_COUNT, String.valueOf(mServerPacketCount));
		ErrorReporter.getInstance().putCustomData("talkto_session_server_packets", String.valueOf(mServerPacketCount));
	}

	public List<OutgoingPacket> getPacketsRequiringTimeout() {
		List<OutgoingPacket> packetsRequiringTimeout = new ArrayList<OutgoingPacket>();
		// Only unsent packets needing an immediate ack are pulled out. Others stay queued, and
		// iterator removal keeps the loop valid while deleting.
		Iterator<OutgoingPacket> iter = mUnsentPackets.iterator();
		while(iter.hasNext()) {
			OutgoingPacket packet = iter.next();
			if(packet.requiresImmediateAck()) {
				packetsRequiringTimeout.add(packet);
				iter.remove();
			}
		}
		return packetsRequiringTimeout;
	}

}
