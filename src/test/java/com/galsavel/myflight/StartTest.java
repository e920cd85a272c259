/*
 * Starts the whole app through AppHarness and checks that the splash screen leads to Home, with
 * the toolbar titled Home and a news list whose first row is the receiver firmware news.
 */
package com.galsavel.myflight;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Views.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void leaveApp() {
        // Stops the app started by the test so that nothing from it runs into the next test.
        AppHarness.stop();
    }

    @Test
    public void splashHandsOverToHomeWithItsNews() throws Exception {
        final MainActivity main = AppHarness.start();
        final RecyclerView news = AppHarness.waitFor(new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() {
                RecyclerView list = main.findViewById(R.id.rv_news);
                // Yields null until the list exists, has an adapter and holds at least one item;
                // waitFor is given up to 10000 ms.
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
            }
        }, 10000);
        assertEquals(main.getString(R.string.menu_home), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // A RecyclerView creates no child rows until it is measured and laid out, and
        // getChildAt(0) would be null without this.
        news.measure(0, 0);
        news.layout(0, 0, 480, 2000);
        assertEquals("New receiver firmware", ((TextView) news.getChildAt(0).findViewById(R.id.tv_new)).getText().toString());
    }
}
