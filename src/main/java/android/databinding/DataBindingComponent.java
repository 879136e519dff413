package android.databinding;

/**
 * The app's binding component, which the data binding compiler of 1.3.1 writes into each app. No
 * layout here uses a binding adapter of its own, so it declares nothing.
 */
public interface DataBindingComponent {
}
