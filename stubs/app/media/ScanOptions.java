/*
 * Declaration-only stand-in: a media scanner's options (which paths to leave out) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.media;

import java.util.List;
import java.util.regex.Matcher;

public class ScanOptions {
    public boolean excludeHidden;
    public List<Matcher> excludedPatterns;
    public boolean checkNoMedia;
}
