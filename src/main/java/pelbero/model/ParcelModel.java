/*
 * Abstract Parcelable base leaving both interface methods to subclasses.
 */
package pelbero.model;

import android.os.Parcelable;

public abstract class ParcelModel implements Parcelable {
}
