package androidx.databinding;

/**
 * The interface the data-binding compiler generates for a module, with a getter for each class of
 * instance binding adapters. This module's binding adapters (util/Utils.kt) are all static, so it
 * declares none.
 */
public interface DataBindingComponent {
}
