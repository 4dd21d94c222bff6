// Stand-in for the Flutter embedding's activity-aware plugin interface: a on attaching to an
// activity, g on reattaching after a configuration change, c and h on the two detachments.
package v8;

public interface a_2 {

    void a(c_2 binding);

    void c();

    void g(c_2 binding);

    void h();
}
