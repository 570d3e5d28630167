/*
 * Shows a five-dot waiting animation. Each step lights one dot and dims the other four, and steps
 * are 300 ms apart on a main-thread handler. bindDots starts the loop and onDestroyView ends it.
 */
package fido.auth.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.ResourceIdHolderThree;
import com.garletra.fido2.ui.ViewIds;

public class LoadingFragment extends BaseFragment {
    public ImageView spinnerDot1;
    public ImageView spinnerDot2;
    public ImageView spinnerDot3;
    public ImageView spinnerDot4;
    public ImageView spinnerDot5;
    /**
     * Bound to the main looper, so each frame runs on the UI thread where the dot views may be
     * changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int frameIndex;

    public LoadingFragment() {
    }

    // Highlights one of the five dots in turn, then schedules the next frame.
    private void advanceFrame() {
        // The dot index is the frame count before the increment, mod 5. For example, frameIndex 7
        // gives activeIndex 2, so the third dot gets thirdId and the rest get fourthId.
        int activeIndex = frameIndex++ % 5;
        spinnerDot1.setImageResource(activeIndex == 0 ? ResourceIdHolderThree.thirdId : ResourceIdHolderThree.fourthId);
        spinnerDot2.setImageResource(activeIndex == 1 ? ResourceIdHolderThree.thirdId : ResourceIdHolderThree.fourthId);
        spinnerDot3.setImageResource(activeIndex == 2 ? ResourceIdHolderThree.thirdId : ResourceIdHolderThree.fourthId);
        spinnerDot4.setImageResource(activeIndex == 3 ? ResourceIdHolderThree.thirdId : ResourceIdHolderThree.fourthId);
        spinnerDot5.setImageResource(activeIndex == 4 ? ResourceIdHolderThree.thirdId : ResourceIdHolderThree.fourthId);
        this.scheduleFrame();
    }

    public final void bindDots(View view) {
        this.spinnerDot1 = view.findViewById(ViewIds.ivDot1);
        this.spinnerDot2 = view.findViewById(ViewIds.ivDot2);
        this.spinnerDot3 = view.findViewById(ViewIds.ivDot3);
        this.spinnerDot4 = view.findViewById(ViewIds.ivDot4);
        this.spinnerDot5 = view.findViewById(ViewIds.ivDot5);
        // The first frame runs 300 ms after this call, so until then the dots show the images set
        // in the layout.
        this.scheduleFrame();
    }

    /**
     * Each frame reposts itself, so the loop runs until onDestroyView removes the callbacks.
     */
    public final void scheduleFrame() {
        this.handler.postDelayed(() -> {
            this.advanceFrame();
        }, 300L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("LoadingFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentLoading, container, false);
        this.bindDots(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("LoadingFragment", "onDestroyView");
        // Clears every pending frame; without this the reposting loop would keep updating views
        // that are no longer attached.
        this.handler.removeCallbacksAndMessages((Object)null);
    }
}
