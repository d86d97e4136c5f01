/*
 * Synchronizes the device contact list with a remote service. Outgoing, each contact becomes an
 * item element holding vCard text in CDATA, an optional group list and an optional base64 photo.
 * Incoming items are parsed back into ContactSyncItem objects. writeItem gets the item key from
 * buildItemKey and the vCard from getItemText, which retries serialization with photo fields
 * stripped and then on a sanitized copy. readItem stores inline photos as files under the download
 * directory and records their URL, which attachPhoto later uses to put the photo onto the stored
 * contact. Static SyncSettings flags switch much of this, and currentVCard is overwritten by every
 * getItemText call.
 */
package com.evrozo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ContactListManager extends PimListSync {

	/**
	 * Last vCard text built by getItemText; writeItem reads it right after calling getItemText, so
	 * the two calls for one contact must not interleave with another contact's.
	 */
	private String currentVCard;
	/**
	 * Prefix searched for when cutting the photo line out of the serialized vCard; the cut skips
	 * this prefix plus two more characters.
	 */
	private static String photoTagPrefix 		= "PHOTO:";
	private static Vector newPhotoURLs 	= new Vector();
	private static Vector retryCounters = new Vector();

	public ContactListManager(SyncContext context) {
		super(PIM.CONTACT_LIST, "contact-list", "contact", "Contacts", context);
		// Makes hasNoSyncableItems inspect only the first list name it gets.
		singleListMode = true;
	}

	/** A developer trace: not in the sync log; in the error report when the JAD says Debug-Level: 1. */
	private void trace(String message) {
		logAt(message, 1);
	}

	/**
	 * Uses the contact's REVISION date when the list supports that field and the item has a value;
	 * otherwise it returns the caller's fallback, which writeItem passes as syncTimeStamp.
	 */
	protected final long getItemTimestamp(PIMList list, PIMItem item, long fallback) {
		int revisionFieldNum = Contact.REVISION;
		if (list.isSupportedField(revisionFieldNum) && (item.countValues(revisionFieldNum) > 0)) {
			return item.getDate(revisionFieldNum, 0);
		}

		return fallback;
	}

	protected final boolean hasPendingWork() {
		return false;
	}

	/**
	 * Returns null for a contact whose field 16777216 holds 1 while SIM filtering is on, so
	 * callers drop it. Otherwise it returns a STRING or INT UID as text (INT 42 gives "42"). It
	 * falls back to uniqueGuessedValue when the UID field is unsupported, empty or of another
	 * type.
	 */
	protected final String buildItemKey(PIMList list, PIMItem item, String uniqueGuessedValue) {
		trace("ContactListmanager#getUid()" +
				"default value=" + uniqueGuessedValue);

		if (SyncSettings.filterSimContacts) {
			// vendor-specific SIM contact flag field
			int simContactPflagFieldId = 16777216;
			if (list.isSupportedField(simContactPflagFieldId)) {
				if (item.countValues(simContactPflagFieldId) > 0) {
					int pflag = item.getInt(simContactPflagFieldId, 0); 
					// Only a flag value of exactly 1 skips the contact; any other value lets it
					// through.
					if (pflag == 1) {
						return null;
					}
				}
			}
		}

		int uidFieldId = Contact.UID;
		if (list.isSupportedField(uidFieldId)) {
			if (list.getFieldDataType(uidFieldId) == PIMItem.STRING) {
				if (item.countValues(uidFieldId) > 0) {
					trace("ContactListmanager#getUid()" +
							"returning String LUID: " + item.getString(uidFieldId, 0));
					return item.getString(uidFieldId, 0);
				}
			} else if (list.getFieldDataType(uidFieldId) == PIMItem.INT) {
				if (item.countValues(uidFieldId) > 0) {
					trace("ContactListmanager#getUid()" +
							"returning INT LUID: " + item.getInt(uidFieldId, 0));
					// Appending an empty string turns the int into its decimal text.
					return item.getInt(uidFieldId, 0) + "";
				}
			}
		}
		trace("ContactListmanager#getUid()" +
				"contact list does not support Contact.UID field - returning default value: " + uniqueGuessedValue);

		return uniqueGuessedValue;
	}


	/**
	 * Puts the photo referenced by the sync item onto newItem and returns true only when a photo
	 * value was set. With addNewPhotoFromFile, the file's bytes go into PHOTO and the file is
	 * deleted. Otherwise, if PHOTO_URL or field 16777217 is usable and the file system is
	 * supported, a URL is stored; for PHOTO_URL the file is first renamed to
	 * contact_photo_<key>.jpg.
	 */
	final boolean attachPhoto(PIMItem newItem, SyncItem syncItem) throws IOException {
		PIMList pimList = newItem.getPIMList();
		if (pimList == null) {
			return false;
		}
		// PHOTO_URL is used only when a positive maximum photo size is configured.
		boolean isPhotoURLSupported = (SyncSettings.getMaxPhotoSize() > 0) && pimList.isSupportedField(Contact.PHOTO_URL);
		// 16777217 is the external photo URL field
		boolean isExternalPhotoURLSupported  = (SyncSettings.useExternalUrl) && pimList.isSupportedField(16777217);
		String newPhotoURL = ((ContactSyncItem)syncItem).getPhotoUrl();
		if (SyncSettings.addNewPhotoFromFile && newPhotoURL != null) {
			FileConnection file = (FileConnection) Connector.open(newPhotoURL, Connector.READ_WRITE);
			InputStream in = file.openInputStream();
			// The buffer is sized from the file size, a single read fills it, and only bytesread
			// bytes are stored.
			int available = (int)file.fileSize();
			byte data[] = new byte[available];
			int bytesread = in.read(data);
			in.close();
			newItem.addBinary(Contact.PHOTO, 0, data, 0, bytesread);
			((ContactSyncItem)syncItem).setPhotoUrl(null);
			file.setWritable(true);
			file.delete();
			file.close();
			return true;
		}
		if (isPhotoURLSupported || isExternalPhotoURLSupported) {
			if (SyncSettings.isSupportFileSystem()) {
				String prevPhotoURL = ((ContactSyncItem)syncItem).getPhotoUrl();
				String photoURL = prevPhotoURL;
				// Without a URL, a newly added item gets no photo, while an existing item carries
				// an empty URL that overwrites an existing PHOTO_URL value below.
				if (prevPhotoURL == null) {
					if (syncItem.getState() != SyncItem.ADDED_STATUS) {
						photoURL = "";
					} else {
						return false;
					}
				} else {
					if (isExternalPhotoURLSupported) {
						photoURL = prevPhotoURL;
					} else {
						// Any older photo file with the same contact key is deleted first so the
						// rename to that name does not collide.
						String photoBaseName = StringUtils.concat("contact_photo", "_", buildItemKey(pimList, newItem, ""));
						FileConnection photos = (FileConnection)Connector.open(photoFileUrl(photoBaseName), Connector.READ_WRITE);
						try {
							if (photos.exists()) {
								photos.setWritable(true);
								photos.delete();
							}
						} finally {
							photos.close();
						}
						// The downloaded file is renamed in place, and getURL then reports its new
						// location.
						FileConnection file = (FileConnection) Connector.open(newPhotoURL, Connector.READ_WRITE);
						try {
							file.rename(StringUtils.concat(photoBaseName, ".jpg"));
							photoURL = file.getURL();
						} finally {
							file.close();
						}
					}
				}
				if (isPhotoURLSupported) {
					if (newItem.countValues(Contact.PHOTO_URL) == 0) {
						if (photoURL != null && photoURL.length() > 0) {
							newItem.addString(Contact.PHOTO_URL, 0, photoURL);
						} else {
							return false;
						}
					} else {
						// An existing PHOTO_URL value is overwritten in place, even with an empty
						// string.
						newItem.setString(Contact.PHOTO_URL, 0, 0, photoURL);
					}
					return true;
				} else if (SyncSettings.useExternalUrl && isExternalPhotoURLSupported) {
					if (photoURL != null && photoURL.length() > 0) {
						if (newItem.countValues(16777217) == 0) {
							newItem.addString(16777217, 0, photoURL);
						} else {
							// Field 16777217 is replaced by removing and re-adding the value
							// rather than by setString.
							newItem.removeValue(16777217, 0);
							newItem.addString(16777217, 0, photoURL);
						}
						return true;
					}
				}
			}
		}
		return false;
	}


	private static String photoFileUrl(String name) {
		return StringUtils.concat("file://", SyncSettings.getDownloadDir(0), name, ".jpg");
	}


	/**
	 * Writes one contact as an item element with listname, luid, revision, crc and optional
	 * groupsCrc attributes. Unless generateChecksumOnly is set, it also writes the vCard, the
	 * group names and a base64 photo. It returns 0 when the contact is skipped, 2 when a photo
	 * file was read and encoded, and 1 otherwise.
	 */
	final int writeItem(PIMItem item, boolean generateChecksumOnly) throws IOException, SyncException {
		trace("==================== " +
				"ContactListManager#writeItem() CRC mode=" + generateChecksumOnly);
		boolean wrote = false;
		Contact contact = (Contact) item;
		PIMList list = (ContactList) contact.getPIMList();
		if (list == null) {
			list = (ContactList) getOpenList("");
		}
		String key;
		// getItemUid gives a display name, used only as the fallback key and in progress messages.
		String luid = getItemUid(contact);
		trace("ContactListManager#writeItem() - contact name:" + luid);
		key = buildItemKey(list, contact, luid);
		String luidOrGuid = key;
		boolean isPhotoURLSupported = (SyncSettings.getMaxPhotoSize() > 0) && list.isSupportedField(Contact.PHOTO_URL)
				&& SyncSettings.isSupportFileSystem() && (contact.countValues(Contact.PHOTO_URL) > 0);
		boolean isExternalPhotoURLSupported  = (SyncSettings.useExternalUrl) && list.isSupportedField(16777217)
				&& (contact.countValues(16777217) > 0);

		String photoURL = null;
		if (isPhotoURLSupported) {
			photoURL = contact.getString(Contact.PHOTO_URL, 0);
		}

		trace("ContactListManager#writeItem() - photoUrl: " + photoURL);
		// Field 16777217 overrides PHOTO_URL; if reading it throws and no PHOTO_URL was read,
		// photo export is turned off.
		if (isExternalPhotoURLSupported) {
			isPhotoURLSupported = true;
			try {
				photoURL = contact.getString(16777217, 0);
			} catch (Throwable t) {
				if (photoURL == null) {
					isPhotoURLSupported = false;
				}
			}
			trace("ContactListManager#writeItem() photoURL from X_PHOTO_URL_FIELD=" + photoURL);
		}

		boolean filterSimContacts = SyncSettings.filterSimContacts && list.isSupportedField(16777216);

		// With SIM filtering active, buildItemKey returns null for SIM contacts, so such a contact
		// writes nothing at all.
		if (filterSimContacts) {
			if (luidOrGuid == null) {
				return 0;
			}
		}

		ItemHandler.startElement(itemTag);
		trace("ContactListManager#writeItem() - <" +itemTag + ">");
		// The index string registered for this list name, as hasNoSyncableItems fills
		// listIndexByName.
		String listId = (String)listIndexByName.get(list.getName());
		trace("ContactListManager#writeItem() - listID: " + listId);
		ItemHandler.writeAttribute("listname", (String)listIndexByName.get(list.getName()));
		trace("ContactListManager#writeItem() - listName: "+(String)listIndexByName.get(list.getName()));
		ItemHandler.writeAttribute("luid", luidOrGuid);
		ItemHandler.writeLongAttribute("revision", getItemTimestamp(list, contact, syncTimeStamp));
		String contactCrc = Integer.toString(cachedCrc(listId, luidOrGuid, null));
		ItemHandler.writeAttribute("crc", contactCrc);
		if (SyncSettings.categoriesTreatment) {
			ItemHandler.writeAttribute("groupsCrc",Integer.toString(cachedHash(luidOrGuid, PimListSync.categoryPath(contact))));
		}
		if (!generateChecksumOnly) {
			// The returned text also lands in currentVCard, which the photo check below reads.
			currentVCard = getItemText(contact, generateChecksumOnly);
			trace("ContactListManager#writeItem() - current VCard: "+currentVCard);
			// A skipped contact still closes its element so the output stays well formed.
			if (currentVCard == null) {
				ItemHandler.endElement(itemTag);
				return 0;
			}
			// A second SIM check drops contacts whose vCard text contains SIM_CONTACT, after the
			// element was already opened.
			if (filterSimContacts && (currentVCard.indexOf("SIM_CONTACT") != -1)) {
				ItemHandler.endElement(itemTag);
				return 0;
			}
			ItemHandler.startElement("vcard");
			ItemHandler.writeCData(currentVCard);
			ItemHandler.endElement("vcard");
			if (SyncSettings.categoriesTreatment) {
				// Each category name becomes one group element; the groupsCrc attribute above is
				// hashed from the category path.
				String[] groups = contact.getCategories();
				ItemHandler.startElement("groups-list");
				for (int i = 0; i < groups.length; i++) {
					ItemHandler.startElement("group");
					ItemHandler.writeAttribute("name", groups[i]);
					ItemHandler.endElement("group");
				}
				ItemHandler.endElement("groups-list");
			}
		}
		trace("ContactListManager#writeItem() Configuration.exportPhotoInPhotoTag: " + SyncSettings.exportPhotoInPhotoTag);
		if (!generateChecksumOnly) {
			if (isPhotoURLSupported || SyncSettings.exportPhotoInPhotoTag) {
				// determine whether the photo is already
				// part of the vcard and don't encode it
				// twice
				if (currentVCard.indexOf("PHOTO;ENCODING") == -1) {
					FileConnection input = null;
					int photoSize = 0;
					String encodedData = null;
					byte data[] = null;
					ByteArrayBuffer vbuf = null;
					// exportPhotoInPhotoTag takes the bytes from the PHOTO field; a read failure
					// leaves data null, so no photo element is written.
					if (SyncSettings.exportPhotoInPhotoTag) {
						try {
							data = contact.getBinary(Contact.PHOTO, 0);
						} catch (Exception e) {
						}
						if (data == null) {
							photoSize = 0;
						} else {
							photoSize = data.length;
						}
					} else {
						try {
							// If the photo URL cannot be opened, the element is closed and the
							// contact still counts as written (result 1).
							input = (FileConnection)Connector.open(photoURL, Connector.READ);
						} catch (Throwable tt) {
							ItemHandler.endElement(itemTag);
							trace("ContactListManager#writeItem() </" +itemTag + ">");
							return 1;
						}
						try {
							photoSize = (int)input.fileSize();
							// Files at or above the maximum photo size are skipped, leaving data
							// null so no photo element follows.
							if ((photoSize < SyncSettings.getMaxPhotoSize()) && input.exists()) {
								if (!input.canRead()) {
									input.setReadable(true);
								}
								// The buffer starts at the file size plus 100 bytes of headroom.
								vbuf = new ByteArrayBuffer(100 + photoSize);
								InputStream is = input.openInputStream();
								String type = StringUtils.getImageType(photoURL);
								// With JSR 234 and a known image type, the photo is scaled to the
								// thumbnail size; if scaling throws SyncException, the raw bytes
								// are copied instead.
								if (type != null && SyncSettings.useJsr234) {
									try {
										StringUtils.scaleImage(vbuf, is, type, SyncSettings.contactThumbnailHeight, SyncSettings.contactThumbnailWidth);

									} catch (SyncException e) {
										try {
											copyStream(is, vbuf, ResourceStrings.readingPhotoText, luid, 0, input.fileSize(), input.fileSize());
										} finally {
											is.close();
										}
									}
								} else {
									try {
										copyStream(is, vbuf, ResourceStrings.readingPhotoText, luid, 0, input.fileSize(), input.fileSize());
									} finally {
										is.close();
									}
								}
								showInfo(StringUtils.format(ResourceStrings.encodingPhotoText, luid));
								data = vbuf.getBuffer();
								photoSize = vbuf.size();
								wrote = true;
							}
						} finally {
							input.close();
							if (!SyncSettings.exportPhotoInPhotoTag) {
								if (vbuf != null) {
									vbuf.release();
									System.gc();
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					if (data != null) {
						// Only the first photoSize bytes are encoded, since the buffer may be
						// larger than its content.
						encodedData = StringUtils.encodeBase64(data, photoSize);
						ItemHandler.startElement("photo");
						ItemHandler.writeEscapedText(encodedData);
						ItemHandler.endElement("photo");
					}
					// References are dropped and the collector is run with a short pause to free
					// photo memory before the next contact.
					data = null;
					encodedData = null;
					System.gc();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		ItemHandler.endElement(itemTag);
		trace("ContactListManager#getItemText() </" + itemTag + ">");
		if (wrote) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * The hash text is the vCard built in checksum mode, where a cut photo line is replaced by the
	 * appended photo URL, so a URL change alters the hash.
	 */
	protected final String getItemHash(PIMItem contactItem) {
		return getItemText(contactItem, true);
	}

	/**
	 * Serializes the contact to vCard text and stores it in currentVCard. It returns null for a
	 * null item, a missing serial format or a filtered SIM contact. When PHOTO_URL is in use, the
	 * photo file is probed: an unopenable URL returns at once, and a file at or above the size
	 * limit loses its URL before serializing. Failures fall back to serializing without photo
	 * fields, then to a copy built by copyItemFields.
	 */
	private String getItemText(PIMItem contactItem, boolean generateChecksumOnly) {
		trace("ContactListManager#getItemText() - crcMode="+generateChecksumOnly);
		if (serialFormat == null) {
			serialFormat = PimListSync.getSerialFormat(PIM.CONTACT_LIST);
		}
		if (contactItem == null) {
			return null;
		}
		Contact contact = (Contact)contactItem;
		boolean purgePhotoData = false;
		boolean purgeExternalPhotoURL = false;
		boolean purgePhotoURL = false;
		boolean purgeSimContactFlag = false;
		ContactList list = (ContactList) contactItem.getPIMList();
		if (list == null) {
			list = (ContactList) getOpenList("");
		}
		if (list != null) {
			// These flags record which photo fields are present so the fallback path knows which
			// values to remove.
			purgePhotoURL = (SyncSettings.getMaxPhotoSize() > 0) && list.isSupportedField(Contact.PHOTO_URL) && SyncSettings.isSupportFileSystem() && contactItem.countValues(Contact.PHOTO_URL) > 0;
			purgePhotoData = list.isSupportedField(Contact.PHOTO) && (contactItem.countValues(Contact.PHOTO) > 0);
			purgeExternalPhotoURL =  (SyncSettings.useExternalUrl) && list.isSupportedField(16777217) && (contactItem.countValues(16777217) > 0);
			purgeSimContactFlag = SyncSettings.filterSimContacts && list.isSupportedField(16777216);
		}
		if (serialFormat == null) {
			serialFormat = PimListSync.getSerialFormat(PIM.CONTACT_LIST);
		}
		if (serialFormat == null) {
			return null;
		}
		currentVCard = null;
		try {
			if (purgePhotoURL) {
				String photoURL = contact.getString(Contact.PHOTO_URL, 0);
				trace("ContactListManager#getItemText() - photo URL present: "+photoURL);
				try {
					if (StringUtils.isNotEmpty(photoURL)) {
						FileConnection input = null;
						int photoSize;
						try {
							trace("ContactListManager#getItemText() - opening photo file " + photoURL);
							input = (FileConnection)Connector.open(photoURL, Connector.READ);
						} catch (Throwable ex) {
							// An unopenable photo file loses its URL only when removePhotoUrl is
							// set, and the vCard is returned straight away.
							if (SyncSettings.removePhotoUrl) {
								contact.removeValue(Contact.PHOTO_URL, 0);
							}
							currentVCard = ContactSyncItem.serialize(contact, serialFormat);
							if (SyncSettings.exportContactPhoto) {
								// The PHOTO: line start is cut out. For example, with PHOTO: at
								// index 50, characters 0–49 are kept and the text resumes at index
								// 58 (50 plus 6 plus 2); in checksum mode the URL is appended.
								int ix = currentVCard.indexOf(photoTagPrefix);
								if (ix != -1) {
									StringBuffer sb = StringUtils.obtainBuffer();
									sb.append(currentVCard.substring(0, ix));
									sb.append(currentVCard.substring(ix + photoTagPrefix.length() + 2));
									if (generateChecksumOnly && photoURL != null) {
										sb.append(photoURL);
									}
									currentVCard = sb.toString();
									StringUtils.releaseBuffer(sb);
								}
							}
							return currentVCard;
						}
						photoSize = (int)input.fileSize();
						input.close();
						// A file under the limit keeps its URL; if serialization then throws, it
						// is retried without the URL.
						if (photoSize < SyncSettings.getMaxPhotoSize()) {
							trace("ContactListManager#getItemText() " +
									"photoSize < Configuration.getMaxPhotoSize()  " + photoSize + "<" + SyncSettings.getMaxPhotoSize());
							try {
								currentVCard = ContactSyncItem.serialize(contact, serialFormat);
							} catch (Throwable t) {
								contact.removeValue(Contact.PHOTO_URL, 0);
								// purgePhotoURL is recomputed so the outer fallback does not try
								// to remove a value that is already gone.
								purgePhotoURL = 
									list.isSupportedField(Contact.PHOTO_URL) && (contactItem.countValues(Contact.PHOTO_URL) > 0);
								currentVCard = ContactSyncItem.serialize(contact, serialFormat);
							}
						} else {
							contact.removeValue(Contact.PHOTO_URL, 0);
							purgePhotoURL = 
								list.isSupportedField(Contact.PHOTO_URL) && (contactItem.countValues(Contact.PHOTO_URL) > 0);
							currentVCard = ContactSyncItem.serialize(contact, serialFormat);
						}
					} else {
						currentVCard = ContactSyncItem.serialize(contact, serialFormat);
					}
					if (SyncSettings.exportContactPhoto) {
						int ix = currentVCard.indexOf(photoTagPrefix);
						if (ix != -1) {
							StringBuffer sb = StringUtils.obtainBuffer();
							sb.append(currentVCard.substring(0, ix));
							sb.append(currentVCard.substring(ix + photoTagPrefix.length() + 2));
							if (generateChecksumOnly && photoURL != null) {
								sb.append(photoURL);
							}
							currentVCard = sb.toString();
							StringUtils.releaseBuffer(sb);
						}
					}
					// This return leaves before the END:VCARD completeness check below.
					return currentVCard;
				} catch (Exception ex) {}
			} else {
				currentVCard = ContactSyncItem.serialize(contact, serialFormat);
			}
			// A vCard without END:VCARD is treated as a failure and sent to the fallback.
			if (currentVCard.indexOf("END:VCARD") == -1) {
				throw new Exception("Incomplete vcard");
			}
		} catch (Throwable t) {
			try {
				// First fallback: remove each photo field found present earlier, then serialize
				// again.
				if (purgePhotoURL) {
					contact.removeValue(Contact.PHOTO_URL, 0);
				}
				if (purgeExternalPhotoURL) {
					contact.removeValue(16777217, 0);
				}
				if (purgePhotoData) {
					contact.removeValue(Contact.PHOTO, 0);
				}
				currentVCard = ContactSyncItem.serialize(contact, serialFormat);
			} catch (Throwable tt) {
				// Last fallback: copy the fields into a fresh contact from the list and serialize
				// that, trying twice and recording the error if both attempts throw.
				Contact sanitizedContact = list.createContact();
				boolean forGuiUpload = true;
				copyItemFields(contact, sanitizedContact, forGuiUpload, null);
				try {
					currentVCard = ContactSyncItem.serialize(sanitizedContact, serialFormat);
				} catch (Exception e) {
					try {
						currentVCard = ContactSyncItem.serialize(sanitizedContact, serialFormat);
					} catch (Exception retryFailure) {
						recordError(retryFailure);
					}
				}
			}
		}
		// vCard text containing SIM_CONTACT is dropped whenever SIM filtering applies to this
		// list.
		if (currentVCard != null && purgeSimContactFlag) {
			if (currentVCard.indexOf("SIM_CONTACT") != -1) {
				currentVCard = null;
			}
		}
		return currentVCard;
	}

	/**
	 * Builds a ContactSyncItem from the item's guid, listname, luid, authorization, status and
	 * photoChanged fields; a missing guid gives version -1. It then walks the child tags of
	 * contact: the CDATA vCard, from BEGIN:VCARD onward, is decoded and parsed, and the photo and
	 * groups-list tags after it are handled.
	 */
	final SyncItem readItem() throws WrappedException, IOException, XmlPullParserException {
		long version;
		String tmp;
		XmlPullParser xpe = ItemHandler.parser;
		tmp = ItemHandler.getField("guid");
		version = (tmp == null) ? -1 : Long.parseLong(tmp);
		String remoteListName = ItemHandler.getField("listname");
		String listLuid = ItemHandler.getField("luid");
		ContactSyncItem contactInfo = new ContactSyncItem(version, remoteListName, listLuid);
		tmp = ItemHandler.getField("authorization");
		if (tmp != null) {
			contactInfo.setAccessLevel(tmp);
		}
		tmp = ItemHandler.getField("status");
		if (tmp != null) {
			contactInfo.parseState(tmp);
		}
		tmp = ItemHandler.getField("photoChanged");
		if (tmp != null) {
			contactInfo.setPhotoChanged(StringUtils.parseBoolean(tmp));
		}
		trace("ContactListManager#parseItem() - Item : GUID=" + contactInfo.getGlobalId() + 
				" List name=" + contactInfo.getListId() + " LUID=" + contactInfo.getLocalId() 
				+ " Status=" + contactInfo.getState() + " Photo changed=" + contactInfo.isPhotoChanged());
		while (ItemHandler.nextTag(xpe, "contact")) {
			String encodedVCard = ItemHandler.getNextTagCData(xpe, "contact");
			trace("ContactListManager#parseItem() - current vcard is: "+encodedVCard);
			if (encodedVCard != null) {
				int start = encodedVCard.indexOf("BEGIN:VCARD");
				// Text without BEGIN:VCARD is rejected with SyncException, and anything before
				// that marker is discarded.
				if (start < 0) {
					throw new SyncException(ResourceStrings.invalidVCardText);
				}
				String decodedVCard = StringUtils.decodeText(encodedVCard.substring(start));

				contactInfo.parse(decodedVCard);
				while (ItemHandler.nextTag(xpe, "contact")) {
					if (ItemHandler.matchesTag(xpe, "photo")) {
						tmp = xpe.nextText();
						if (tmp != null) {
							byte data[] = StringUtils.decodeBase64(tmp);
							// setPhotoFieldFromPhotoTag puts the decoded bytes straight into
							// PHOTO; otherwise they go to a new file whose URL is recorded for
							// attachPhoto.
							if (SyncSettings.setPhotoFieldFromPhotoTag) {
								trace("ContactListManager#parseItem()- Configuration.setPhotoFieldFromPhotoTag=" + SyncSettings.setPhotoFieldFromPhotoTag);
								((Contact)contactInfo.getPimItem()).addBinary(Contact.PHOTO, 0, data, 0, data.length);
								continue;
							}
							FileConnection photo = createPhotoFile();
							try {
								// The write is refused with SyncException when the file system
								// lacks room for the bytes.
								boolean tooMuch = ItemHandler.lacksSpace(photo, data.length);
								if (tooMuch) {
									throw new SyncException(StringUtils.format(ResourceStrings.notEnoughMemoryToSavePhotoText, getItemUid(contactInfo.getPimItem())));
								}
								OutputStream out = photo.openOutputStream();
								try {
									out.write(data);
								} finally {
									out.close();
								}
								contactInfo.setPhotoUrl(photo.getURL());
							} finally {
								photo.close();
								System.gc();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else if (ItemHandler.matchesTag(xpe, "groups-list")) {
						parseGroups(contactInfo);
					}
				}
			}
			// For new items the inline PHOTO is moved to a file and removed from the item;
			// attachPhoto later reads it back from that URL.
			if (contactInfo.getState() == SyncItem.ADDED_STATUS) {
				if (SyncSettings.addNewPhotoFromFile) {
					trace("ContactListManager#parseItem() - Configuration.addNewPhotoFromFile=" + SyncSettings.addNewPhotoFromFile);
					PIMItem contactItem = ((Contact)contactInfo.getPimItem()); 
					if (contactItem.countValues(Contact.PHOTO) > 0) {
						byte photoBytes[] = contactItem.getBinary(Contact.PHOTO, 0);
						if (photoBytes != null) {
							FileConnection photo = createPhotoFile();
							try {
								boolean tooMuch = ItemHandler.lacksSpace(photo, photoBytes.length);
								if (tooMuch) {
									throw new SyncException(StringUtils.format(ResourceStrings.notEnoughMemoryToSavePhotoText, getItemUid(contactInfo.getPimItem())));
								}
								OutputStream out = photo.openOutputStream();
								try {
									out.write(photoBytes);
								} finally {
									out.close();
								}
								contactInfo.setPhotoUrl(photo.getURL());
								// PHOTO is removed so the imported contact does not also carry the
								// bytes inline.
								contactItem.removeValue(Contact.PHOTO, 0);
							} finally {
								photo.close();
								System.gc();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					}
				}
			}
		}
		return contactInfo;
	}

	/**
	 * Adds one NamedValue category, with its optional status, per group tag inside groups-list. A
	 * failing group is logged and skipped, unless the error is a SyncFailure, which is rethrown.
	 */
	private void parseGroups(ContactSyncItem contactInfo) throws WrappedException, IOException, XmlPullParserException {
		XmlPullParser xpe = ItemHandler.parser;
		while (ItemHandler.nextTag(xpe, "groups-list")) {
			String categoryName = null;
			if (ItemHandler.matchesTag(xpe, "group")) {
				try {
					categoryName = ItemHandler.getField("name");
					NamedValue category = new NamedValue(categoryName);
					String status = ItemHandler.getField("status");
					if (status != null) {
						category.parseState(status);
					}
					contactInfo.addCategory(category);
				} catch (Throwable e) {
					if (e instanceof SyncFailure) {
						throw (SyncFailure) e;
					}
					logAt(StringUtils.format(ResourceStrings.failedToProcessText, "group"), 2);
					logThrowable(e);
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Tries names contact_photo<current millis>.jpg until one does not exist, then creates it; the
	 * caller must close the returned connection. Calls within the same millisecond loop until the
	 * clock moves on.
	 */
	private static FileConnection createPhotoFile() throws IOException {
		FileConnection f;
		while ((f =  (FileConnection) Connector.open(
					photoFileUrl(
						"contact_photo" + Long.toString(System.currentTimeMillis())), 
					Connector.READ_WRITE)).exists()) {
			f.close();
		}
		f.create();
		return f;
	}

	/**
	 * Returns a display label: FORMATTED_NAME if present, otherwise the given and family names
	 * joined by one space (Ann and Lee give "Ann Lee"), or "Unknown" when no name value exists. A
	 * name array with neither part yields an empty string.
	 */
	final String getItemUid(PIMItem item) {
		if (item != null) {
			String name = PimListSync.getFirstString(item, Contact.FORMATTED_NAME);
			if (name != null) {
				return name;
			}
			try {
				int n = Contact.NAME;
				if (item.countValues(n) <= 0) {
					return "Unknown";
				}
				String[] names = item.getStringArray(n, 0);
				if (names == null) {
					return "Unknown";
				}
				StringBuffer partialName = StringUtils.obtainBuffer();
				if ((n = Contact.NAME_GIVEN) >= 0 && names[n] != null) {
					partialName.append(names[n]);
				}
				if ((n = Contact.NAME_FAMILY) >= 0 && names[n] != null) {
					if (partialName.length() > 0) {
						partialName.append(' ');
					}
					partialName.append(names[n]);
				}
				return StringUtils.bufferToString(partialName);
			} catch (UnsupportedFieldException e) {
				return "Unknown";
			}
		}
		return "Unknown";
	}

	final void removeFromList(PIMList list, PIMItem item) throws PIMException {
		((ContactList)list).removeContact((Contact) item);
	}

	/**
	 * Imports the parsed contact into the list and stores the new list item back on the sync item,
	 * so later steps act on the stored copy.
	 */
	final PIMItem importRemoteItem(PIMList list, SyncItem syncItem) {
		Contact item = (Contact)PimListSync.unwrapItem(syncItem);
		Contact imported = (Contact) ((ContactList)list).importContact(item);
		((ContactSyncItem) syncItem).setPimItem(imported);
		return imported;
	}


	/**
	 * When the new item has an address and the existing one has none, an empty address whose
	 * ADDR_EXTRA is a single space is added to the existing item, returning true. Every other case
	 * returns false without changes.
	 */
	final boolean mergeItem(PIMItem newItem, PIMItem existingItem) {
		PIMList list = existingItem.getPIMList();
		if (list == null) {
			list = (ContactList) getOpenList("");
		}
		if (list.isSupportedField(Contact.ADDR)) {
			if ((newItem.countValues(Contact.ADDR) > 0) && (existingItem.countValues(Contact.ADDR) == 0)) {
				if (list.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_EXTRA)) {
					// The array length comes from the list so the element indexes match what it
					// expects.
					String[] sdata = new String[list.stringArraySize(Contact.ADDR)];
					sdata[Contact.ADDR_EXTRA] = " ";
					existingItem.addStringArray(Contact.ADDR, 0, sdata);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks in order: reimport if alwaysReimportContacts is set, or if the photo changed and
	 * reimportContactIfPhotoChanged is set. Never reimport when field 16777216 is supported.
	 * Reimport if exportContactPhoto is set. Otherwise reimport only a changed photo on a list
	 * without PHOTO, except when PHOTO_URL is usable and the item has no URL.
	 */
	final boolean needsReimport(SyncItem syncItem, PIMItem item) {
		if (SyncSettings.alwaysReimportContacts) {
			return true;
		}
		ContactSyncItem contactSyncItem = (ContactSyncItem) syncItem;

		PIMList list = item.getPIMList();
		if (list == null) {
			list = (ContactList) getOpenList("");
		}
		if (contactSyncItem.isPhotoChanged() && SyncSettings.reimportContactIfPhotoChanged) {
			return true;
		}

		// if client supports SIM_CONTACT field, then NOT reimport
		// contact !
		if (list.isSupportedField(16777216)) {
			return false;
		}

		if (SyncSettings.exportContactPhoto) {
			return true;
		}

		if (list == null) {
			return false;
		}

		if (contactSyncItem.isPhotoChanged()) {
			if (!list.isSupportedField(Contact.PHOTO)) {
				if (list.isSupportedField(Contact.PHOTO_URL) && SyncSettings.isSupportFileSystem()) {
					if (item.countValues(Contact.PHOTO_URL) == 0) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Excludes REVISION, UID, 16777223 and 16777220, plus 16777216 when SIM filtering is on; &&
	 * binds tighter than ||, so only that first code depends on the flag.
	 */
	final boolean isSyncedField(int code) {
		if (SyncSettings.filterSimContacts && (code == 16777216) || code == 16777223 || code == 16777220) {
			return false;
		}

		if (code == Contact.REVISION
				|| code == Contact.UID) {
			return false;
		}

		return true;
	}

	/**
	 * Refreshes listNames from PIM, registers unseen names in both index maps, and opens each list
	 * in turn, only the first in single-list mode. It returns false at the first list whose first
	 * item would be synced: without SIM filtering any non-empty list counts, and with it the first
	 * item must yield a vCard. Lists are closed in finally, and a SecurityException becomes a
	 * SyncException.
	 */
	final boolean hasNoSyncableItems() throws SyncException, PIMException {
		try {
			listNames = PimListSync.pim.listPIMLists(typeIndex);
			if (StringUtils.isNotEmpty(listNames)) {
				int count = singleListMode ? 1 : listNames.length;
				for (int i = 0; i < count; i++) {
					if (!listIndexByName.contains(listNames[i])) {
						listIndexByName.put(listNames[i], i + "");
						listNameByIndex.put(i + "", listNames[i]);
					}
					PIMList list = getOrOpenList(listNames[i]);
					try {
						Enumeration items = list.items();
						if (!items.hasMoreElements()) {
							continue;
						}
						PIMItem item = (PIMItem) items.nextElement();
						if (item == null) {
							continue;
						}
						// only SIM contacts are skipped, anything else counts as syncable
						boolean filterSimContacts = SyncSettings.filterSimContacts && list.isSupportedField(16777216);
						if (!filterSimContacts || getItemText(item, false) != null) {
							return false;
						}
					} finally {
						closeList(list, listNames[i]);
					}
				}
				return true;
			}
			return true;
		} catch (SecurityException e) {
			throw new SyncException(StringUtils.format(ResourceStrings.notAuthToGetLists[typeIndex], ""));
		}
	}

}
