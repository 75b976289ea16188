/*
 * Bundles inventory settings: tag ids, a protocol, an optional target, an optional SelectBase
 * filter, and a read time passed to ReaderConfig2. The short constructors default the protocol to
 * Gen2 and keep the caller's array. Only the full constructor copies the ids and maps null to an
 * empty array.
 */
package pelbero.reader2;

public class InventoryParams extends ReaderConfig2 {
  static final TagProtocol DEFAULT_PROTOCOL = TagProtocol.Gen2;
  static final int[] EMPTY_IDS = new int[0];

  
  private int[] tagIds;

  
  private TagProtocol protocol;

  
  private TagTarget target;
  
  private SelectBase filter = null;

  
  public InventoryParams(int[] tagIds) {
    this.tagIds = tagIds;
    this
      .protocol = DEFAULT_PROTOCOL;
  }
  
  public InventoryParams(int[] tagIds, TagProtocol protocol) {
    this.tagIds = tagIds;
    this
      .protocol = protocol;
  }

  
  public InventoryParams() {
    this.tagIds = EMPTY_IDS;
    this
      .protocol = DEFAULT_PROTOCOL;
  }
public InventoryParams(int[] TagIds, TagProtocol tagProtocol, TagTarget tagTarget, SelectBase Filter, int readTime) {
    super(readTime);
    // Cloning keeps later edits by the caller out of the stored ids. The protocol is not defaulted
    // here, so null stays null.
    this.tagIds = (TagIds == null) ? EMPTY_IDS : (int[])TagIds.clone();
    this.protocol = tagProtocol;
    this.target = tagTarget;
    this.filter = Filter;
  }

  
  public void setTarget(TagTarget target) {
    this.target = target;
  }


  
  public int[] getTagIds() {
    return this.tagIds;
  }

  
  public TagTarget getTarget() {
    return this.target;
  }

  
  public SelectBase getFilter() {
    return this.filter;
  }

  
  public TagProtocol getProtocol() {
    return this.protocol;
  }
}
