/*
 * Parcelable type that exposes its contents as a Collection through items().
 */
package pelbero.model;

import android.os.Parcelable;

import java.util.Collection;

public interface ItemCollection extends Parcelable {
   Collection items();
}
