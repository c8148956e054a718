/*
 * Collects hardware and system properties, grouped into named categories of entities, and turns
 * them into a hardware ID. toIDString renders the categories as sorted text and drops any property
 * whose change options are not all enabled. toHid prefixes the SHA-256 of that text with a 3-byte
 * hex feature-flag field that records what went into it. _getChangedKeys compares two instances
 * key by key using the same option filter. Static helpers read the version and feature bits back
 * out of an ID string and check its format.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;

public class HardwareInfoStorable implements Storable {

    public static final TypeRef<HardwareInfoStorable> TYPE                      = new TypeRef<HardwareInfoStorable>(HardwareInfoStorable.class) {
                                                                                };

    /**
     * Written into the first line of the ID text, so changing it changes every hash that toHid
     * produces.
     */
    private static final String                       VERSION                   = "9";
    /**
     * Each device-ID pattern captures a VEN_, DEV_, SUBSYS_, REV_ or PROD_ token that starts the
     * value or follows an & or a backslash, up to the next &. Matching ignores case, but the
     * captured text keeps its original case.
     */
    private static final Pattern                      PATTERN_VENDOR            = Pattern.compile("(?:^|&|\\\\)(VEN_[^&]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Captures the first run of characters before any backslash, that is, the leading segment of
     * the value.
     */
    private static final Pattern                      PATTERN_SOCKET            = Pattern.compile("([^\\\\]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern                      PATTERN_DEV               = Pattern.compile("(?:^|&|\\\\)(DEV_[^&]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern                      PATTERN_SUBSYS            = Pattern.compile("(?:^|&|\\\\)(SUBSYS_[^&]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern                      PATTERN_REV               = Pattern.compile("(?:^|&|\\\\)(REV_[^&]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern                      PATTERN_PROD              = Pattern.compile("(?:^|&|\\\\)(PROD_[^&]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private String                                    staticHID;
    private String                                    dynamicHID;
    private long                                      time;

    /**
     * Width of the feature-flag prefix: 3 bytes, or 6 hex digits. Together with a 64-digit hash
     * this gives the 70 hex digits that isValidHID accepts, and it also keeps flag bits below 24.
     */
    private static final int                          FEATURES_FLAG_BYTES       = 3;

    public String getStaticHID() {
        return staticHID;
    }

    /**
     * @param staticHID
     */
    public void setStaticHID(String staticHID) {
        this.staticHID = staticHID;
    }

    public String getDynamicHID() {
        return dynamicHID;
    }

    /**
     * @param dynamicHID
     */
    public void setDynamicHID(String dynamicHID) {
        this.dynamicHID = dynamicHID;
    }

    public long getTime() {
        return time;
    }

    /**
     * @param time
     */
    public void setTime(long time) {
        this.time = time;
    }

    public static final String TPM                   = "TrustedPlatformModule";
    /**
     * Keyed by category name. It is initialised here, but the getters still guard against null
     * because setCategories may store null.
     */
    private HashMap<String, Category> categories = new HashMap<String, Category>();

    public final static String INFO                                  = "Info";
    public final static String OPERATING_SYSTEM_NAME                 = "OperatingSystemName";
    public final static String OPERATING_SYSTEM_VERSION              = "OperatingSystemVersion";
    public final static String SYSTEM_MODEL                          = "SystemModel";
    public final static String BIOS_VERSION                          = "BiosVersion";
    public final static String SYSTEM_MANUFACTURER                   = "SystemManufacturer";
    public final static String PNP_DEVICE_ID                         = "PNPDeviceID";
    public final static String DEVICE_ID                             = "DeviceID";

    public final static String WINDOWS                               = "Windows";
    public final static String SQM_CLIENT_MACHINE_ID                 = "SQMClient.MachineId";
    public final static String CRYPTOGRAPHY_MACHINE_GUID             = "Cryptography.MachineGuid";

    public final static String TPM_FIRMWARE                          = "TpmFirmware";
    public final static String TPM_LEVEL                             = "TpmLevel";
    public final static String TPM_REVISION                          = "TpmRevision";
    public final static String TPM_VENDOR                            = "TpmVendor";
    public final static String TPM_VERSION                           = "TpmVersion";

    public final static String PCP_PLATFORM                          = "PcpPlatform";
    public final static String PCP_PROVIDER_VERSION                  = "PcpProviderVersion";
    public final static String TPM_PCR_0                             = "TpmPcr0";
    public final static String TPM_DEVICE_ID                         = "TpmDeviceID";
    public final static String TPM_ENDORSEMENT_PUB                   = "TpmEndPub";
    public final static String LINUX = "Linux";

    
    static {

        // Class initialisation fails if a public field whose name starts with CONTAINS_ holds a
        // value already seen on another such field, or a number of 24 or more. A non-Number value
        // also fails, through the cast.
        HashSet<Object> dupe = new HashSet<Object>();
        for (Field f : HardwareInfoStorable.class.getFields()) {
            if (f.getName().startsWith("CONTAINS_")) {
                try {
                     if (!dupe.add(f.get(null))) {
                        throw new RuntimeException("BIT Set FLAG DUPE");
                    }
                      
                    if (((Number) f.get(null)).intValue() >= FEATURES_FLAG_BYTES*8) {
                        throw new RuntimeException("BIT Is higher than " + FEATURES_FLAG_BYTES*8);
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * Renders the text that is hashed: a version line, then the categories in name order, each
     * with an = ruler, numbered entity headers and one key = value line per kept property. A
     * property with options is kept only if every one of its options is in changeOns; a property
     * with null options is always kept. Example: options {LOCALE, ANYTIME} with changeOns {LOCALE}
     * leave ANYTIME unmatched, so the property is skipped.
     */
    public String toIDString(boolean addOptions, MayChangeOn... changeOns) {

        int maxPropLength = 0;
        int maxValueLength = 0;
        for (Category c : categories.values()) {
            for (Entity e : c.getEntities()) {
                for (Property prop : e.getProperties()) {

                    // The key column width is taken over all properties, filtered ones included,
                    // so a hidden long key still widens the column and changes the text.
                    maxPropLength = Math.max(maxPropLength, prop.getKey().length());
                    maxValueLength = Math.max(maxValueLength, prop.getValue().length());

                }
            }
        }

        ArrayList<String> keys = new ArrayList<String>(categories.keySet());
        // Sorting the names makes the output independent of HashMap iteration order, which the
        // hash in toHid depends on.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        sb.append("HID Version " + VERSION + "\r\n");
        for (String key : keys) {
            Category cat = categories.get(key);

            cat.sort();
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(StringUtils.fillPost(cat.getName(), "=", 90));
            // Numbers count only entities that show at least one property; an entity whose
            // properties are all filtered gets no header and uses no number.
            int i = 1;
            for (Entity es : cat.getEntities()) {

                boolean addedEntityHeader = false;
                for (Property p : es.getProperties()) {

                    // excluded by changeOns schluesel flags

                    if (p.getOptions() != null) {
                        HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(p.getOptions()));
                        for (MayChangeOn mco : changeOns) {
                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }

                    }

                    if (!addedEntityHeader) {

                        sb.append("\r\n");

                        sb.append(StringUtils.fillPost("   Entity " + i++, "-", 90));
                        addedEntityHeader = true;
                    }

                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(StringUtils.fillPost("      " + p.getKey(), " ", maxPropLength + 3 + 6));
                    sb.append(" = ");

                    // Device IDs are reduced to selected tokens joined by & in the order leading
                    // segment, VEN, DEV, SUBSYS, REV, PROD, and a missing token appears as null.
                    // Example: PCI\VEN_8086&DEV_1234&SUBSYS_0001&REV_02 becomes
                    // PCI&VEN_8086&DEV_1234&SUBSYS_0001&REV_02&null. A blank value writes nothing
                    // after the equals sign.
                    if (PNP_DEVICE_ID.equals(p.getKey())) {
                        if (!p.getValue().trim().isEmpty()) {

                            String ven = regMatch(PATTERN_VENDOR, p.getValue());
                            String socket = regMatch(PATTERN_SOCKET, p.getValue());
                            String dev = regMatch(PATTERN_DEV, p.getValue());
                            String prod = regMatch(PATTERN_PROD, p.getValue());
                            String subsys = regMatch(PATTERN_SUBSYS, p.getValue());
                            String rev = regMatch(PATTERN_REV, p.getValue());
                            sb.append(socket + "&" + ven + "&" + dev + "&" + subsys + "&" + rev + "&" + prod);
                        }
                    } else {

                        sb.append(p.getValue());
                    }
                    if (addOptions) {
                        sb.append(" " + Arrays.toString(p.getOptions()));
                    }

                }

            }

        }

        return sb.toString();

    }

    /**
     * Returns group 1 of the first match, or null when nothing matches.
     */
    private String regMatch(Pattern p, String value) {
        Matcher matcher = p.matcher(value);
        if (matcher.find()) {

            return matcher.group(1);

        }
        return null;

    }

    @Override
    public String toString() {
        // Passing every MayChangeOn value satisfies every option filter, so all properties are
        // shown, each followed by its options.
        return toIDString(true, MayChangeOn.values());

    }

    /**
     * Returns the hex feature flags followed by Hash.getSHA256 of toIDString(false,
     * additionalValues). The flags hold the bit of each passed MayChangeOn, the bits each
     * important WMIProperty reports for kept properties, the Windows SQM and crypto GUID bits, the
     * TPM PCR0 and endorsement-key bits, and always VERSION_1.
     */
    public String toHid(WMIProperty[] importants, MayChangeOn... additionalValues) {
        final String str = toIDString(false, additionalValues);
        BigInteger includedExtras = new BigInteger("0", 10);
        for (MayChangeOn c : additionalValues) {
            includedExtras = includedExtras.setBit(c.feature.bit);
        }
        for (Category c : categories.values()) {
            for (Entity e : c.getEntities()) {
                for (Property prop : e.getProperties()) {

                    // Uses the same option filter as toIDString, so flag bits come only from
                    // properties that are also part of the hashed text.
                    if (prop.getOptions() != null) {

                        HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(prop.getOptions()));
                        for (MayChangeOn mco : additionalValues) {

                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }

                    }
                    for (WMIProperty p : importants) {

                        HIDFeature feature = p.getFeaturesBitToSet(c, e, prop);
                        if (feature != null) {
                            includedExtras = includedExtras.setBit(feature.bit);
                        }
                    }
                    if (HardwareInfoStorable.WINDOWS.equals(c.getName())) {

                        if (SQM_CLIENT_MACHINE_ID.equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.WINDOWS_SQM_ID.bit);
                        } else if (CRYPTOGRAPHY_MACHINE_GUID.equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.WINDOWS_CRYPTO_GUID.bit);

                        }
                    }
                    
                    if (HardwareInfoStorable.TPM.equals(c.getName())) {
                        if (HardwareInfoStorable.TPM_PCR_0.equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.TPM_PCR0.bit);
                        }
                        if (HardwareInfoStorable.TPM_ENDORSEMENT_PUB.equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.TPM_ENDORSEMENT_PUB.bit);
                        }
                    }

                }
            }

        }

        // version 1
        includedExtras = includedExtras.setBit(HIDFeature.VERSION_1.bit);
        // toByteArray is big-endian. Bit 18 is always set, so the value needs 3 bytes, and the
        // highest HIDFeature bit is 20, so no sign byte is added and the flag stays at 6 hex
        // digits. Example: additionalValues {LOCALE} sets bits 1 and 18, giving 0x040002 and the
        // flag 040002.
        byte[] ba = includedExtras.toByteArray();
        String featuresFlag = HexFormatter.byteArrayToHex(ba);
        featuresFlag = StringUtils.fillPre(featuresFlag, "0", FEATURES_FLAG_BYTES * 2);

        return featuresFlag + Hash.getSHA256(str);

    }

    /**
     * Get-or-create: an unknown name adds an empty Category under that name, so calling it changes
     * the map even if nothing is later added to the category.
     */
    public Category _getCategory(String categoryName) {
        if (categories == null) {
            categories = new HashMap<String, Category>();
        }
        Category ret = categories.get(categoryName);
        if (ret == null) {
            categories.put(categoryName, ret = new Category(categoryName));
        }
        return ret;
    }

    /**
     * @return the categories
     */
    public HashMap<String, Category> getCategories() {
        if (categories == null) {
            categories = new HashMap<String, Category>();
        }
        return categories;
    }

    /**
     * @param categories
     *            the categories to set
     */
    public void setCategories(HashMap<String, Category> categories) {
        this.categories = categories;
    }

    /**
     * Reports each category.property key whose set of values differs between this instance and o,
     * after both are filtered with the same changeOns. A key present on only one side is compared
     * against an empty set and so counts as changed. Example: Info.SystemModel with {A} here and
     * {A, B} in o is reported. Result order follows HashSet iteration and is unspecified.
     */
    public ArrayList<String> _getChangedKeys(HardwareInfoStorable o, MayChangeOn... changeOns) {

        ArrayList<String> ret = new ArrayList<String>();

        HashMap<String, HashSet<String>> thisKeysMap = toCompare(changeOns);
        HashMap<String, HashSet<String>> otherKeysMap = o.toCompare(changeOns);

        HashSet<String> keys = new HashSet<String>();
        keys.addAll(thisKeysMap.keySet());
        keys.addAll(otherKeysMap.keySet());
        for (String key : keys) {
            HashSet<String> thisValues = thisKeysMap.get(key);
            HashSet<String> otherValues = otherKeysMap.get(key);
            if (thisValues == null) {
                thisValues = new HashSet<String>();
            }
            if (otherValues == null) {
                otherValues = new HashSet<String>();
            }
            if (!thisValues.equals(otherValues)) {

                ret.add(key);
            }

        }

        return ret;

    }

    /**
     * @param changeOns
     * @return
     */
    private HashMap<String, HashSet<String>> toCompare(MayChangeOn[] changeOns) {

        // Values of the same key from different entities are merged into one set, so neither
        // entity order nor repeated values count as a change.
        HashMap<String, HashSet<String>> ret = new HashMap<String, HashSet<String>>();
        for (Category c : getCategories().values()) {
            for (Entity e : c.getEntities()) {
                for (Property p : e.getProperties()) {

                    // excluded by changeOns schluesel flags

                    if (p.getOptions() != null) {
                        HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(p.getOptions()));
                        for (MayChangeOn mco : changeOns) {
                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }

                    }
                    String key = c.getName() + "." + p.getKey();
                    HashSet<String> list = ret.get(key);
                    if (list == null) {
                        ret.put(key, list = new HashSet<String>());
                    }
                    list.add(p.getValue());

                }
            }
        }

        return ret;

    }

    /**
     * A 70-character ID is the unversioned form and reports version 0. From 72 characters upward,
     * the first hex digit gives a length L and the next L characters are returned; for example, an
     * ID starting 201 gives 01. Any other length returns null.
     */
    public static String getVersion(String hid) {

        if (hid.length() == 64 + FEATURES_FLAG_BYTES * 2) {
            return "0";
        }
        if (hid.length() >= 64 + 2 + FEATURES_FLAG_BYTES * 2) {
            int length = Integer.parseInt(hid.substring(0, 1), 16);
            return hid.substring(1, 1 + length);
        }

       return null;
        

    }

    /**
     * For IDs longer than 71 characters, the L characters after the leading length digit are
     * parsed as hex; otherwise the first 6 hex digits are read. Each HIDFeature whose bit is set
     * is returned in enum order. Example: the prefix 040002 yields MAY_CHANGE_ON_LOCALE and
     * VERSION_1.
     */
    public static  ArrayList<HIDFeature> getFeatures(String hid) {
        ArrayList<HIDFeature> ret=new ArrayList<HIDFeature>();
        BigInteger features;
        if (hid.length() > 64 + 1 + FEATURES_FLAG_BYTES * 2) {
            int length = Integer.parseInt(hid.substring(0, 1), 16);
            features=new BigInteger(hid.substring(1, 1 + length), 16);
        } else {
            //v0
            features=new BigInteger(hid.substring(0, FEATURES_FLAG_BYTES * 2), 16);
        }
        for(HIDFeature f:HIDFeature.values()) {
         
            if(features.testBit(f.bit)) {
                ret.add(f);
            }
        }
        return ret;
        

    }

    /**
     * Accepts only exactly 70 hex digits in either case, 6 flag digits plus 64. Both null and the
     * longer length-prefixed form return false.
     */
    public static boolean isValidHID(String newID) {
        if (newID == null) {
            return false;
        }
        if (newID.matches("^[0-9a-fA-F]{" + (FEATURES_FLAG_BYTES * 2 + 64) + "}$")) {
            return true;
        }
        return false;

    }
}
