/*
 * Runs the chat screen: it holds the text box, the send button, a connection-status banner and a
 * child fragment for the message list. On every resume it walks a chain of async callbacks:
 * restore or register the user, validate the partner API key, create or reuse the chat thread,
 * load history, then open the WebSocket. Any failure along the way shows a retry dialog that
 * restarts the chain. The fragment listens for property changes on the shared Thread to update the
 * banner and the send button. On pause it saves Partner and Thread state to SharedPreferences and
 * closes the socket.
 */
package me.caldavio.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;

/**
 * Chat fragment: message input, connection status and the message list.
 */
public class CaldavioFragment extends Fragment implements PropertyChangeListener {
    private EditText msgTextBox;
    private Button sendBtn;
    private TextView status;
    /**
     * One preferences file is shared by the Thread, Partner and User load and save calls.
     */
    private SharedPreferences sp;
    /**
     * Holds the latest retry dialog so onPause can dismiss it. It stays null until showRetry runs
     * once.
     */
    private RetryConnectionSuggestion rcs;


    public CaldavioFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_caldavio, container, false);
        // Stored thread state is loaded before the view is wired up, so the later Thread calls see
        // persisted data.
        this.sp = this.getActivity().getSharedPreferences("com.caldavio.caldavioLib",
                Context.MODE_PRIVATE);


        setRetainInstance(true);
        Thread.getInstance().loadFromPhone(this.sp);
        Partner p = Partner.getInstance();
        // Stored partner data is read only when no API key is set in memory. A key set through
        // Caldavio wins.
        if (p.getApikey()==null || p.getApikey().equals("")) {

            p.loadFromPhone(this.sp);
        }

        CaldavioMessagesFragment mf = new CaldavioMessagesFragment();

        // Registered on every view creation and removed in onDestroyView. Updates arrive through
        // propertyChange.
        Thread.getInstance().addPropertyChangeListener(this);

        // The same child fragment is also registered with Thread as the message target and with
        // AvatarManager as its delegate, so both can push updates into the list.
        getChildFragmentManager().beginTransaction().add(R.id.messages_frg, mf).commit();

        Thread.getInstance().setMessagesFragment(mf);

        AvatarManager.getInstance().setDelegate(mf);

        msgTextBox = (EditText) rootView.findViewById(R.id.editText);
        sendBtn = (Button) rootView.findViewById(R.id.send);
        status = (TextView) rootView.findViewById(R.id.caldavio_status);
        msgTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The enabled drawable needs both non-empty text and an open socket; either one
                // missing shows the disabled look.
                if (s.length()>0 && Thread.getInstance().isSocketOpen()) {
                    sendBtn.setBackgroundResource(R.drawable.caldavio_send);
                } else {
                    sendBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                }
            }
        });
        // The button starts disabled; only text edits or socket property changes switch it to
        // enabled.
        sendBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);


        sendBtn.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // The same two conditions are checked again here, since the drawable is only
                // visual and does not block clicks.
                if (Thread.getInstance().isSocketOpen() && msgTextBox.getText().toString().length()>0) {
                    Message m = new Message();
                    m.setText(msgTextBox.getText().toString());

                    m.setSender("Me");
                    m.setSender_id(User.getInstance().getId());
                    // Each outgoing message gets a fresh random UUID as its tmpid.
                    m.setTmpid(UUID.randomUUID().toString());
                    Thread.getInstance().sendMessage(m);

                    // Clearing the box triggers onTextChanged with length 0, which switches the
                    // button back to disabled.
                    msgTextBox.getText().clear();
                }
            }

        });

        return rootView;
    }

    /*
    Restores or registers the user, validates the API key
    and opens the chat thread.
     */
    private void registerUserAndInitThread() {
        // The banner shows "connecting" before any network call starts.
        setConnecting();

        // There are three paths: an id already in memory, an id restored from preferences, or a
        // new registration. All of them end in Callback.
        if (User.getInstance().getId()==null || User.getInstance().getId().equals("")) {

            //Try to read stored values
            User.getInstance().loadFromPhone(this.sp);


            // The avatar manager is initialised here only when the user id was not already in
            // memory.
            if (!AvatarManager.getInstance().isInitialized()) {
                AvatarManager.getInstance().init(this.getActivity());
            }

            if (User.getInstance().getId()==null || User.getInstance().getId().equals("")) {

                // Registration is async. On success the new user is saved to preferences before
                // the API key is checked; on failure the retry dialog is shown.
                User.getInstance().registration(new CallbackCaldavio() {
                    @Override
                    public void run() {
                        if (getSuccess()) {

                            User.getInstance().saveToPhone(CaldavioFragment.this.sp);

                            // A partner that is already verified skips the network check: Callback
                            // is run directly with success set to true.
                            if (!Partner.getInstance().isVerified()) {

                                Partner.getInstance().validateApiKey(new Callback());
                            } else {
                                Callback c = new Callback();
                                c.setSuccess(true);
                                c.run();
                            }


                        } else {
                            setDisconnected();
                            showRetry();
                        }
                    }
                });

            } else {

                if (!Partner.getInstance().isVerified()) {

                    Partner.getInstance().validateApiKey(new Callback());
                } else {
                    Callback c = new Callback();
                    c.setSuccess(true);
                    c.run();
                }

            }

        } else {

            if (!Partner.getInstance().isVerified()) {

                Partner.getInstance().validateApiKey(new Callback());
            } else {
                Callback c = new Callback();
                c.setSuccess(true);
                c.run();
            }
        }
    }
    /**
     * Handles the result of API key validation. It creates a thread when none exists, otherwise it
     * refreshes history on the existing one, and either way it opens the WebSocket.
     */
    private class Callback extends CallbackCaldavio {
        @Override
        public void run() {
            if (getSuccess()) {

                // An id of zero or below means no server thread exists yet, so one is created
                // first.
                if (Thread.getInstance().getId()<=0) {
                    setConnecting();
                    Thread.getInstance().initThread(new CallbackCaldavio() {
                        @Override
                        public void run() {
                            if (getSuccess()) {


                                Thread.getInstance().loadHistory(new CallbackCaldavio() {
                                    @Override
                                    public void run() {
                                        if (getSuccess()) {
                                            setConnected();
                                        } else {
                                            setDisconnected();
                                            showRetry();
                                        }
                                    }
                                });


                                // The socket connection starts at the same time as the history
                                // load, not inside its callback, so the two run concurrently.
                                Thread.getInstance().connectWebSocket();

                            } else {
                                setDisconnected();
                                showRetry();
                            }
                        }
                    });
                } else {
                    // An existing thread shows "updating" instead of "connecting" while history
                    // reloads.
                    setUpdating();
                    Thread.getInstance().loadHistory(new CallbackCaldavio() {
                        @Override
                        public void run() {
                            if (getSuccess()) {
                                setConnected();
                            } else {
                                setDisconnected();
                                showRetry();
                            }
                        }
                    });

                    Thread.getInstance().connectWebSocket();
                }

            } else {
                setDisconnected();
                showRetry();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This balances the listener added in onCreateView, so a destroyed view no longer receives
        // Thread events.
        Thread.getInstance().removePropertyChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //init connections
        registerUserAndInitThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Partner and Thread are saved first, so an exception from the socket close or from
        // dismissing a never-created dialog cannot skip the saves; such exceptions are swallowed.
        try {
            Partner p = Partner.getInstance();
            p.saveToPhone(this.sp);

            Thread t = Thread.getInstance();
            t.saveToPhone(this.sp);
            // The flag is set before close, so the closing is marked as requested by command.
            Thread.getInstance().setSocketClosingByCommand(true);
            Thread.getInstance().getmWebSocketClient().close();


            rcs.dismiss();
        } catch (Exception e) {}
    }

    private void showRetry() {
        // Each call builds a new dialog whose action reruns the whole registration and connection
        // chain.
        rcs = new RetryConnectionSuggestion();
        rcs.setFunc(new CallbackCaldavio(){

            @Override
            public void run() {
                registerUserAndInitThread();
            }
        });
        try {
            // Any exception thrown while showing the dialog is ignored, leaving the status banner
            // as the only failure signal.
            rcs.show(getChildFragmentManager().beginTransaction(), "caldavio_presentation");
        } catch (Exception e) {}
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Thread events may fire off the UI thread, so the view updates are posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                // An open socket sets the button from the current text and marks the banner
                // connected; a closed socket disables the button and shows "connecting".
                if (Thread.getInstance().isSocketOpen()) {
                    if (msgTextBox.getText().toString().length() > 0) {
                        sendBtn.setBackgroundResource(R.drawable.caldavio_send);
                    } else {
                        sendBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    }
                     setConnected();
                } else {
                    sendBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    setConnecting();
                }
            }
        });

    }

    private void showStatus(){
        status.setVisibility(View.VISIBLE);
    }

    private void hideStatus(){
        // The status hides 3.5 s after a connected state, if the socket is still open. Ticks are
        // ignored.
        new CountDownTimer(3500, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                if (Thread.getInstance().isSocketOpen()) {
                    status.setVisibility(View.GONE);
                }
            }
        }.start();

    }

    private void setDisconnected(){
        // Each status setter makes a hidden banner visible again before changing its colour and
        // text.
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }

        // The banner background is an ARGB hex colour: opaque red here, orange for connecting and
        // updating, green for connected.
        status.setBackgroundColor(Color.parseColor("#FFFF0000"));
        status.setText(R.string.CaldavioTopLabelDisconnected);

    }

    private void setConnecting(){
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }

        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelConnecting);

    }

    private void setUpdating(){
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }

        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelUpdating);

    }


    private void setConnected(){
        // When the socket turns out to be closed, the banner goes back to connecting and the
        // socket is closed by command and reconnected.
        if (Thread.getInstance().isSocketOpen()) {
            status.setBackgroundColor(Color.parseColor("#FF00FF00"));
            status.setText(R.string.CaldavioTopLabelConnected);
            hideStatus();
        } else {
            setConnecting();
            Thread.getInstance().setSocketClosingByCommand(true);
            Thread.getInstance().getmWebSocketClient().close();
            Thread.getInstance().connectWebSocket();
        }
    }

}
