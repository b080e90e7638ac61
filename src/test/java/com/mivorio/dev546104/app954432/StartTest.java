/*
 * Checks parts outside the audio screens. It covers the launcher's list and the screen it starts,
 * the decode format Glide is built with, how AspectRatioImageView measures, and
 * DetachingRecyclerView dropping its adapter.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheScreensAndOpensTheChosenOne() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.getListView();
        // Fourteen rows, "Audio 515328" first and "Website" at index 13, the row WebsiteTest
        // clicks.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Audio 515328", list.getAdapter().getItem(0).toString());
        assertEquals("Website", list.getAdapter().getItem(13).toString());

        list.performItemClick(null, 4, 4);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Row 4 must start the class named by the package plus ".Audio515554".
        assertEquals(launcher.getPackageName() + ".Audio515554", started.getComponent().getClassName());
    }

    @Test
    public void glideStartsWithTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private to Glide, so it is read by reflection and depends on Glide keeping
        // that field name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinItsBounds() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // No padding, so the measured size is the drawable's box alone.
        view.setPadding(0, 0, 0, 0);
        // The bitmap is twice as wide as it is tall; within at most 400 by 300, the width takes
        // all 400 and the height follows as half of it, inside the 300 limit.
        int spec = View.MeasureSpec.AT_MOST;
        view.measure(View.MeasureSpec.makeMeasureSpec(400, spec), View.MeasureSpec.makeMeasureSpec(300, spec));
        int width = view.getMeasuredWidth();
        assertEquals(2 * view.getMeasuredHeight(), width);
        assertEquals(400, width);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        // Adding and then removing the view from the content frame attaches and detaches it; once
        // detached, its adapter must be gone.
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
