// Stand-in for the Kingdee Cosmic platform: the grid of an entry, made by a form for each of its entries.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
