/*
 * Plain holder for one entry's offset, length and kind byte.
 */
package unnamed;

 public final class Record {
	public int offset;
	public byte kind;
	public int length;
}
