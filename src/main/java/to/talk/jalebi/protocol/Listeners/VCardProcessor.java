/*
 * Builds a VCard from a vCard element through a fixed series of independent lookups, each copying
 * one value from a known child element when that element is present. A missing element leaves the
 * matching field unset, so an element with none of them yields an empty VCard. VCardListener and
 * VCardsFromMetaContactListener both use it to parse cards.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.VCard;

public class VCardProcessor {
	
	public VCardProcessor(){}

	/**
	 * PHOTO is read by two separate checks, so a photo holding both EXTVAL and BINVAL sets both
	 * the avatar URL and the base64 avatar.
	 */
	public VCard processVcardPacket(IPacket packet) {
		VCard vCard = new VCard();
		checkForFullName(packet, vCard);
		checkForFirstNameAndFamilyName(packet, vCard);
		checkForUid(packet, vCard);
		checkForAvatarUrl(packet, vCard);
		checkForBase64Avatar(packet, vCard);
		checkForTelephoneNumber(packet, vCard);
		checkForMobileNumberVerified(packet, vCard);
		return vCard;
	}

	private void checkForBase64Avatar(IPacket packet, VCard vCard) {
		if (packet.hasChild("PHOTO")) {
			IPacket photo = packet.getChild("PHOTO");
			if (photo.hasChild("BINVAL")) {
				IPacket binval = photo.getChild("BINVAL");
				// The BINVAL text is stored as the base64 string itself, without decoding.
				String base64Image = binval.getText();
				vCard.setAvatar(base64Image);
			}
		}
	}

	private void checkForMobileNumberVerified(IPacket packet, VCard vCard) {
		if(packet.hasChild("x")){
			IPacket extension = packet.getChild("x");
			if(isNamespaceTalkToExtension(extension) && extension.hasChild("verified-mobile")){
				IPacket verifiedMobile = extension.getChild("verified-mobile");
				// Only the exact lower-case text "true" counts as verified; "TRUE" or " true"
				// gives false.
				Boolean verifiedMobileNumber = verifiedMobile.getText().equals("true");
				vCard.setMobileNumberVerified(verifiedMobileNumber);
			}
		}
	}

	private boolean isNamespaceTalkToExtension(IPacket extension) {
		// The namespace must match exactly, case included, and a missing xmlns attribute fails the
		// test before getAttribute is reached.
		return extension.hasAttr("xmlns") && extension.getAttribute("xmlns").equals("http://talk.to/extension");
	}

	private void checkForTelephoneNumber(IPacket packet, VCard vCard) {
		if(packet.hasChild("TEL")){
			IPacket tel = packet.getChild("TEL");
			if(tel.hasChild("NUMBER")){
				String telNumber = tel.getChild("NUMBER").getText();
				vCard.setNumber(telNumber);
			}
		}
	}

	private void checkForAvatarUrl(IPacket packet, VCard vCard) {
		if (packet.hasChild("PHOTO")) {
			IPacket photo = packet.getChild("PHOTO");
			if (photo.hasChild("EXTVAL")) {
				String avatarUrl = photo.getChild("EXTVAL").getText();
				vCard.setAvatarUrl(avatarUrl);
			}
		}
	}

	private void checkForUid(IPacket packet, VCard vCard) {
		if (packet.hasChild("UID")) {
			String uid = packet.getChild("UID").getText();
			vCard.setUid(uid);
		}
	}

	private void checkForFirstNameAndFamilyName(IPacket packet, VCard vCard) {
		if(packet.hasChild("N")){
			IPacket name = packet.getChild("N");
			// Given and family names are read independently, so an N with only FAMILY sets just
			// the family name.
			if(name.hasChild("GIVEN")){
				IPacket first = name.getChild("GIVEN");
				String firstName = first.getText();
				vCard.setFirstName(firstName);
			}
			if(name.hasChild("FAMILY")){
				IPacket family = name.getChild("FAMILY");
				String familyName = family.getText();
				vCard.setFamilyName(familyName);
			}
		}
	}

	private void checkForFullName(IPacket packet, VCard vCard) {
		if(packet.hasChild("FN")){
			String fullName = packet.getChild("FN").getText();
			vCard.setFullName(fullName);
		}
	}
}
