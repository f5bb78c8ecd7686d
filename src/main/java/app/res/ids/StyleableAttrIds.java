/*
 * Groups attribute ids into int arrays, each followed by index fields that name one attribute and
 * hold its position in that array. All fields are mutable statics rather than constants.
 */
package app.res.ids;

/**
 * Attribute id arrays, named after their first attribute, and the index of
 * each attribute within its array.
 */
public abstract class StyleableAttrIds {
    public static int[] attrs_7f040578 = {2130969976};
    /**
     * It has no initializer, so this index defaults to 0, the position of the array's only
     * element.
     */
    public static int attrs_7f040578_attr_7f040578;
    /**
     * For example, element 4 is 2130969290, which is 0x7f0402ca, and attrs_7f0401a2_attr_7f0402ca
     * below is 4; each index field's name matches the element it points to.
     */
    public static int[] attrs_7f0401a2 = {2130968994, 2130968995, 2130968996, 2130968997, 2130969290, 2130969977, 2130969985};
    /**
     * It is left uninitialized and so reads 0; every first index field in this class relies on
     * that int default.
     */
    public static int attrs_7f0401a2_attr_7f0401a2;
    public static int attrs_7f0401a2_attr_7f0401a3 = 1;
    public static int attrs_7f0401a2_attr_7f0401a4 = 2;
    public static int attrs_7f0401a2_attr_7f0401a5 = 3;
    public static int attrs_7f0401a2_attr_7f0402ca = 4;
    public static int attrs_7f0401a2_attr_7f040579 = 5;
    public static int attrs_7f0401a2_attr_7f040581 = 6;
    public static int[] attrs_7f04042a = {2130969642};
    public static int attrs_7f04042a_attr_7f04042a;
    public static int[] attrs_7f0401d0 = {2130969040, 2130969041};
    public static int attrs_7f0401d0_attr_7f0401d0;
    public static int attrs_7f0401d0_attr_7f0401d1 = 1;
    public static int[] attrs_7f040217 = {2130969111, 2130969112, 2130969113};
    public static int attrs_7f040217_attr_7f040217;
    public static int attrs_7f040217_attr_7f040218 = 1;
    public static int attrs_7f040217_attr_7f040219 = 2;
    public static int[] attrs_7f040285 = {2130969221};
    public static int attrs_7f040285_attr_7f040285;
    public static int[] attrs_7f040476 = {2130969718, 2130969719, 2130969720};
    public static int attrs_7f040476_attr_7f040476;
    public static int attrs_7f040476_attr_7f040477 = 1;
    public static int attrs_7f040476_attr_7f040478 = 2;
}
