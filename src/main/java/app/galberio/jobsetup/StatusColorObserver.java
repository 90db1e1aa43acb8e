package app.galberio.jobsetup;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

/** Tints the tab view green while the observed status is 202 and clears the tint otherwise. */
public final class StatusColorObserver<T> implements j.o.q
{
    /** The tab view whose background is tinted. */
    public final TabLayout.i_2 banner;


    public StatusColorObserver(TabLayout.i_2 banner)
    {
        this.banner = banner;
    }


    @Override
    public void a(Object obj)
    {
        Integer num = (Integer) obj;

        LinearLayout linearLayout;
        String color;

        // A null status takes the clearing branch, the same as any value other than 202.
        if (num == null || num.intValue() != 202)
        {
            linearLayout = banner;
            // With no banner view nothing is tinted or cleared.
            if (linearLayout == null) return;
            color = "#00000000";
        } else
        {
            linearLayout = banner;
            if (linearLayout == null) return;
            // The eight hex digits are #AARRGGBB, so alpha 0x80 gives a half-transparent tint.
            color = "#8058B164";
        }

        linearLayout.setBackgroundColor(Color.parseColor(color));
    }
}
