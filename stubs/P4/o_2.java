/*
 * Declaration-only stand-in: an overlayed Firestore document, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package P4;

public class o_2 {
    public com.google.firebase.firestore.model.a_2 a;
    public Object b;
}
