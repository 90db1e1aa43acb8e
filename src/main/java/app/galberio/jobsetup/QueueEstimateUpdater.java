/*
 * Fills the submit fragment's two estimate labels from a queue document, both chosen by jobType.
 * The first is a queue time computed from the document's queue counts and formatted to one decimal
 * place; the second is a fixed job-time text. Only the four job types in the switch change the
 * labels.
 */
package app.galberio.jobsetup;

import android.widget.TextView;

import app.login.IdRegistry;

import java.util.Arrays;

public final class QueueEstimateUpdater<TResult> implements c.c.b.c.m.g
{
    public final JobSetupSubmitFragment fragment;
    public final String jobType;


    public QueueEstimateUpdater(JobSetupSubmitFragment fragment, String jobType)
    {
        this.fragment = fragment;
        this.jobType = jobType;
    }


    @Override
    public void a(Object result)
    {
        TextView userTimeInformationText;
        String format;
        c.c.d.y.k_2 documentSnapshot = (c.c.d.y.k_2) result;

        // All four counts are parsed for every job type, and outside the try, so a missing or
        // non-integer field throws NumberFormatException out of the listener before any label
        // changes.
        int smallQueue = Integer.parseInt(String.valueOf(documentSnapshot.d("smallQueue")));
        int imageQueue = Integer.parseInt(String.valueOf(documentSnapshot.d("imageQueue")));
        int largeQueue = Integer.parseInt(String.valueOf(documentSnapshot.d("largeQueue")));
        int largeQueue2 = Integer.parseInt(String.valueOf(documentSnapshot.d("largeQueue2")));

        try
        {
            String format2;
            double queueTime;

            // A null jobType makes the string switch throw NullPointerException, which the catch
            // below swallows.
            switch (jobType)
            {
                case "singleVideo":
                {
                    TextView userTimeInformationText2 = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedQueue);
                    m.m.c.g.c(userTimeInformationText2, "textEstimatedQueue");

                    format2 = "Estimated queue time: %.1f hours";
                    // Multiplying by 3.0 makes the arithmetic double. For example, largeQueue2 2
                    // and largeQueue 1 give (6 + 1) / 7 + 1 = 2.0, shown as 2.0 hours.
                    double queueTime2 = (largeQueue2 * 3.0 + largeQueue) / 7.0 + 1;
                    format = String.format(format2, Arrays.copyOf(new Object[]{queueTime2}, 1));
                    m.m.c.g.c(format,"java.lang.String.format(format, *args)");
                    userTimeInformationText2.setText(format);
                    userTimeInformationText = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedJob);
                    m.m.c.g.c(userTimeInformationText, "textEstimatedJob");
                    format = "Estimated job time: 1 hour";
                    break;
                }
                case "multipleImage":
                {
                    TextView userTimeInformationText3 = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedQueue);
                    m.m.c.g.c(userTimeInformationText3, "textEstimatedQueue");

                    format2 = "Estimated queue time: %.1f hours";
                    // For example, imageQueue 12 gives 0.5 + 0.1333 = 0.6333, which %.1f shows as
                    // 0.6 hours.
                    double queueTime3 = ((0.041666666666666664 * imageQueue) + 0.13333333333333333);
                    format = String.format(format2, Arrays.copyOf(new Object[]{queueTime3}, 1));
                    m.m.c.g.c(format, "java.lang.String.format(format, *args)");
                    userTimeInformationText3.setText(format);
                    userTimeInformationText = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedJob);
                    m.m.c.g.c(userTimeInformationText, "textEstimatedJob");
                    format = "Estimated job time: 5 minutes";
                    break;
                }
                case "singleVideoLarge":
                {
                    TextView userTimeInformationText4 = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedQueue);
                    m.m.c.g.c(userTimeInformationText4, "textEstimatedQueue");

                    format2 = "Estimated queue time: %.1f hours";
                    // Uses the same weighting as singleVideo but adds 2 instead of 1, so the
                    // 2-and-1 example gives 3.0 hours.
                    double queueTime4 = (largeQueue2 * 3.0 + largeQueue) / 7.0 + 2;
                    format = String.format(format2, Arrays.copyOf(new Object[]{queueTime4}, 1));
                    m.m.c.g.c(format, "java.lang.String.format(format, *args)");
                    userTimeInformationText4.setText(format);
                    userTimeInformationText = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedJob);
                    m.m.c.g.c(userTimeInformationText, "textEstimatedJob");
                    format = "Estimated job time: 3 hours";
                    break;
                }
                case "singleVideoSmall":
                {
                    // The per-item rate depends on whether imageQueue is zero, not on smallQueue
                    // itself.
                    if (imageQueue == 0) {
                        queueTime = 0.06666666666666667D;
                    }
                    else {
                        queueTime = 0.08333333333333333D;
                    }

                    // For example, smallQueue 6 gives 6 x 0.0667 + 0.1333 = 0.5333, shown as 0.5,
                    // when imageQueue is 0, and 6 x 0.0833 + 0.1333 = 0.6333, shown as 0.6,
                    // otherwise.
                    double queueTime5 = queueTime * smallQueue + 0.13333333333333333D;
                    TextView userTimeInformationText5 = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedQueue);
                    m.m.c.g.c(userTimeInformationText5, "textEstimatedQueue");

                    format2 = "Estimated queue time: %.1f hours";
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    String format3 = String.format(format2, Arrays.copyOf(new Object[]{queueTime5}, 1));
                    m.m.c.g.c(format3, "java.lang.String.format(format, *args)");
                    userTimeInformationText5.setText(format3);
                    userTimeInformationText = (TextView) fragment._$_findCachedViewById(IdRegistry.textEstimatedJob);
                    m.m.c.g.c(userTimeInformationText, "textEstimatedJob");
                    format = "Estimated job time: 12 minutes";
                    break;
                }
                default:
                {
                    // Unknown job types leave both labels untouched.
                    return;
                }
            }

            // Each case sets the queue label itself and leaves the job-time label and its text for
            // this shared call.
            userTimeInformationText.setText(format);
        }
        catch (Exception localException)
        {
            // ignored...
        }
    }
}
