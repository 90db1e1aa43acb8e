/*
 * Declaration-only stand-in: RecyclerView's package-private fast scroller (its recycler view s, view height r and width q,
 * minimum range a, thumb sizes/centres k, l, n, o, scrollbar needs t, u, state v, setState g), whose own scroll listener the
 * optimizer merged into galberio1/announcementActivity/ScrollListener's last kind under this name.
 * No job of the app reaches it.
 */
package v0;

import androidx.recyclerview.widget.RecyclerView;

public class i {
    public int a;
    public int k;
    public int l;
    public int n;
    public int o;
    public int q;
    public int r;
    public RecyclerView s;
    public boolean t;
    public boolean u;
    public int v;

    public void g(int state) {
    }
}
