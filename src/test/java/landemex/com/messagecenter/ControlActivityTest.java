package landemex.com.messagecenter;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    @Test
    public void launcherShowsStatus() {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.text_status);
        assertTrue(status.getText().toString().startsWith("Package name / server IP"));
    }
}
