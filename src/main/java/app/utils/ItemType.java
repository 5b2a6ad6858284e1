/*
 * ItemSorter gives coordinate columns only to the first five kinds, so the zip kinds get no
 * distances.
 */
package app.utils;

/**
 * The kinds of data the app shows. Passed between screens as the Serializable extra
 * "str_item_type".
 */
public enum ItemType {
    itemMailBox,
    itemPost,
    itemATM,
    itemiBox,
    itemAgency,
    itemZip33,
    itemZip3
}
