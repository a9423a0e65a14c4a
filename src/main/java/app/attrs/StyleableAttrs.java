/*
 * Holds arrays of attribute IDs and int positions into some of them. Each index constant is a
 * position in the array declared just before it, so reordering that array's entries would break
 * its indices.
 */
package app.attrs;

/**
 * Attribute ID arrays and indices into them.
 */
public abstract class StyleableAttrs {

    public static final int[] COLOR_ITEM_ATTRS = {16843173, 16843551, 16844359, 2130968625, 2130969219};

    public static final int[] FONT_FAMILY_ATTRS = {2130969103, 2130969104, 2130969105, 2130969106, 2130969107,
            2130969108, 2130969109};

    public static final int[] FONT_ATTRS = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969101,
            2130969110, 2130969111, 2130969112, 2130969839};

    public static final int[] NAME_ID_TAG_ATTRS = {16842755, 16842960, 16842961};

    // Indices into NAME_ID_TAG_ATTRS
    public static final int NAME_ID_TAG_NAME = 0;
    public static final int NAME_ID_TAG_ID = 1;
    public static final int NAME_ID_TAG_TAG = 2;

    public static final int[] NAME_TAG_ATTRS = {16842755, 16842961};

    // Indices into NAME_TAG_ATTRS
    public static final int NAME_TAG_NAME = 0;
    /**
     * Equals 1 rather than 2 because NAME_TAG_ATTRS holds the same first and last IDs as
     * NAME_ID_TAG_ATTRS but lacks the middle one.
     */
    public static final int NAME_TAG_TAG = 1;

    public static final int[] GRADIENT_ATTRS = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] GRADIENT_ITEM_ATTRS = {16843173, 16844052};
}
