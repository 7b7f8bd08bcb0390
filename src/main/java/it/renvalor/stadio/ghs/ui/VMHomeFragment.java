/*
 * Fragment that joins the RxEventBus while its view exists and forwards messages to the bus
 * through a sender. The sender comes from register in onCreateView and is released by unregister
 * in onDestroyView, so sendMessage can be used only between those two calls.
 */
package it.renvalor.stadio.ghs.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class VMHomeFragment extends Fragment implements RxEventBus.OnMessageReceivedListener {

    private RxEventBus.RxEventBusSender mEventBusSender;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mEventBusSender = RxEventBus.register(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mEventBusSender.unregister();

        super.onDestroyView();
    }

    void sendMessage(int what, int arg1, int arg2, int arg3, Object obj) {
        mEventBusSender.sendMessage(what, arg1, arg2, arg3, obj);
    }

    void sendMessage(int what, int arg1, Object obj) {
        mEventBusSender.sendMessage(what, arg1, obj);
    }

    public VMHomeFragment init() {
        return this;
    }

    /**
     * Messages arriving from the bus are received here and ignored.
     */
    @Override
    public void onMessageReceived(int what, int arg1, int arg2, int arg3, Object obj) {

    }
}
