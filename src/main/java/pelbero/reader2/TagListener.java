package pelbero.reader2;

/** Told of the tags a reader handle reads while it reads on its own. */
public interface TagListener {
    void onTags(TagRecord[] tags);
}
