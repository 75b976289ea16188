/*
 * Empty marker interface; TagData2 implements it, and the reader's tag operations accept it.
 */
package pelbero.reader2;

public interface TagTarget {}
