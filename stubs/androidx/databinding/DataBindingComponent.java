// Stand-in for the data binding runtime's component interface (androidx.databinding:databinding-runtime,
// not served): the app supplies no binding components.
package androidx.databinding;

public interface DataBindingComponent {
}
