/*
 * Builds an mdoc DeviceSigned structure that is authenticated with a MAC rather than a signature.
 * getDeviceSigned puts every eID entry into one device namespace under the fixed PID namespace. It
 * then has MdocHelper.computeMac derive a key from the ECDH secret and session transcript and
 * compute a MAC over that namespace. The resulting tag is wrapped in a COSE_Mac0 inside
 * DeviceAuth.
 */
package de.drariren.autent.eudiwallet.mdl;

import com.authlete.cbor.CBORByteArray;
import com.authlete.cbor.CBORItem;
import com.authlete.cbor.CBORNull;
import com.authlete.cbor.CBORString;
import com.authlete.cose.COSEMac0;
import com.authlete.cose.COSEProtectedHeader;
import com.authlete.cose.COSEProtectedHeaderBuilder;
import com.authlete.cose.COSEUnprotectedHeader;
import com.authlete.cose.COSEUnprotectedHeaderBuilder;
import com.authlete.mdoc.DeviceAuth;
import com.authlete.mdoc.DeviceNameSpaces;
import com.authlete.mdoc.DeviceNameSpacesBytes;
import com.authlete.mdoc.DeviceNameSpacesEntry;
import com.authlete.mdoc.DeviceSigned;
import com.authlete.mdoc.DeviceSignedItems;
import com.authlete.mdoc.DeviceSignedItemsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MdocDeviceSigned
{

  private final Map<String, Object> eIDData;

  private final String sessionTranscript;

  public MdocDeviceSigned(Map<String, Object> eIDData, String sessionTranscript)
  {
    this.eIDData = eIDData;
    this.sessionTranscript = sessionTranscript;
  }

  public DeviceSigned getDeviceSigned(byte[] ecdhSecret)
  {
    DeviceNameSpacesBytes nameSpaces = mapDataToNameSpace(eIDData);
    // The same nameSpaces instance is both fed into the MAC and returned in DeviceSigned, so the
    // bytes a verifier recomputes over are the ones that were authenticated.
    byte[] macResult = MdocHelper.computeMac(ecdhSecret, nameSpaces.getTagContent(), sessionTranscript);
    COSEMac0 deviceMac = createMacStructure(macResult);
    return new DeviceSigned(nameSpaces, new DeviceAuth(deviceMac));
  }

  /**
   * maps user-data to namespace object
   *
   * @param eIDData eID data
   * @return namespace list
   */
  private DeviceNameSpacesBytes mapDataToNameSpace(Map<String, Object> eIDData)
  {
    // A null or empty map is rejected here rather than producing a namespace with zero items.
    if (eIDData == null || eIDData.isEmpty())
    {
      throw new MdocException("Failed to generate DeviceSigned due to missing eID data");
    }
    List<DeviceSignedItemsEntry> itemsEntries = new ArrayList<>();
    // Each map entry becomes one item, keyed by its map key, in the map's iteration order.
    eIDData.forEach((key, value) -> itemsEntries.add(new DeviceSignedItemsEntry(key, value)));
    DeviceNameSpaces deviceNameSpaces = new DeviceNameSpaces(List.of(new DeviceNameSpacesEntry(new CBORString("eu.europa.ec.eudi.pid.1"),
                                                                                               new DeviceSignedItems(itemsEntries))));
    return new DeviceNameSpacesBytes(deviceNameSpaces);
  }

  private COSEMac0 createMacStructure(byte[] hashBasedValue)
  {
    COSEProtectedHeader protectedHeader = new COSEProtectedHeaderBuilder().alg("HMAC 256/256").build();
    COSEUnprotectedHeader unprotectedHeader = new COSEUnprotectedHeaderBuilder().build();
    // The authenticated bytes are not embedded in the COSE_Mac0, so the payload is CBOR null and
    // only the tag from computeMac is carried.
    CBORItem payload = CBORNull.INSTANCE;
    return new COSEMac0(protectedHeader, unprotectedHeader, payload, new CBORByteArray(hashBasedValue));
  }
}
