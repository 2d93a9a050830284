/*
 * Shows one conversation as a scrolling message list with a reply bar, sends user actions to a
 * ChatPresenter and takes results back through public methods such as showMessages, addMessage,
 * setLoading, updateInputState and the dialog methods. Typed text goes straight to the presenter.
 * A photo takes a longer path: ImagePresenter produces it, onImageReady starts an UploadImageTask,
 * and onUploaded hands the resulting image info to the presenter. Tapping an image slides a zoomed
 * layout in from the right and hides the first two menu items, and hiding it slides the layout out
 * and restores them. A setLoading call made before the view exists is stored and replayed in
 * onCreateView.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.ChatMessagesAdapter;
import net.norderio.androidapps.presenter.ChatPresenter;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.chat.UploadImageTask;
import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.Contact;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Chat screen for one conversation: messages, reply bar, blocked notice and a full-screen zoomed
 * image. setPresenter must be called before any click, menu or back handler runs, because they
 * use the presenter without a null check.
 */
public class ChatFragment extends BaseFragment implements ImagePresenter.ImageCallback, UploadImageTask.Listener, ProgressHelper.TextFormatterCallback {

    private ChatPresenter controller;
    private RecyclerView messagesView;
    private ChatMessagesAdapter adapter;

    /**
     * Created in onActivityCreated with the root view and the reply bar id. It runs the photo
     * flow, including permission and activity results, and owns an overlay that confirmLeave can
     * remove.
     */
    private ImagePresenter attachmentHandler;

    /**
     * Set when openImage starts and cleared when hideZoomedImage starts. confirmLeave
     * checks it first, so back closes the image before anything else.
     */
    private boolean zoomedImageVisible = false;
    /**
     * Kept from onCreateOptionsMenu. openImage hides menu items 0 and 1, and the end of
     * hideZoomedImage shows them again, so both expect the menu to exist and to hold at least two
     * items.
     */
    private Menu menu;

    /**
     * Slides the zoomed layout right by its own width over 500 ms. The flag is cleared at once,
     * but the layout goes GONE and the menu items come back only when the animation ends.
     */
    private void hideZoomedImage() {
        zoomedImageVisible = false;
        final View zoomedLayout = rootView.findViewById(R.id.zoomed_image_layout);
        Animation animation = new TranslateAnimation(0, zoomedLayout.getWidth(), 0, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                zoomedLayout.setVisibility(View.GONE);
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zoomedLayout.startAnimation(animation);
    }

    /**
     * Holds a setLoading call made before onCreateView. onCreateView replays it and resets this
     * field to -1.
     */
    private int pendingLoading = -1; // -1: no pending, 0: false, 1: true
    /**
     * These are updated by the global layout listener. keyboardOpen records whether the visible
     * frame is shrunk by more than 500 pixels. scrollPosition keeps the last visible message from
     * that moment so it can be restored when the keyboard closes.
     */
    private boolean keyboardOpen = false;
    private int scrollPosition = 0;

    /**
     * With no view yet, only the latest value is kept. For example, setLoading(true) followed by
     * setLoading(false) before creation leaves 0, so the spinner starts hidden.
     */
    public void setLoading(boolean loading) {
        if(rootView != null) {
            rootView.findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        } else {
            pendingLoading = loading ? 1 : 0;
        }
    }

    /**
     * Works only for one-participant chats and does nothing for group chats. It reuses
     * onMentionClick with that participant's nick, so the own-profile and other-user branches
     * apply here as well.
     */
    public void openProfile() {
        if(controller.getCurrentChat().getParticipants().size() == 1) {
            onMentionClick(controller.getCurrentChat().getParticipants().get(0).getNick());
        }
    }

    /**
     * Returns true only when nothing is layered over the chat. Each call closes at most one layer,
     * the zoomed image first and the ImagePresenter overlay second, so when both are open two back
     * presses are needed.
     */
    public boolean confirmLeave() {
        if(zoomedImageVisible) {
            hideZoomedImage();
            return false;
        } else if(attachmentHandler.isViewShown()) {
            attachmentHandler.removeOverlay();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.resumeSubscription();
    }

    @Override
    public void onPause() {
        // trackNewMessage runs before super.onPause, while the fragment is still in its resumed
        // state.
        controller.trackNewMessage();
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Enables onCreateOptionsMenu, which supplies the menu that the zoomed image code toggles.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity-result handler checks attachmentHandler for null, but the permission
        // handler, the photo button and confirmLeave assume it was created here.
        attachmentHandler = new ImagePresenter(this, (BaseActivity) getActivity(), (ViewGroup) rootView, R.id.answer_layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results are forwarded. The permissions array is not
        // passed on.
        attachmentHandler.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(attachmentHandler != null) {
            attachmentHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true, and any other id goes to the base class.
        switch (item.getItemId()) {
            case R.id.block_action:
                // Acts only on the first participant, and only when one exists and is non-null.
                // That nick goes to the presenter's checkUser and is tracked as a Block event.
                if(!controller.getCurrentChat().getParticipants().isEmpty() && controller.getCurrentChat().getParticipants().get(0) != null) {
                    controller.checkUser(controller.getCurrentChat().getParticipants().get(0).getNick());
                    AppApplication.trackEvent("Chat", "Block");
                }
                return true;
            case R.id.delete_action:
                // Deletion waits for OK in a non-cancelable dialog. The current chat is looked up
                // again when OK is pressed, so the deleted id is the one current at that moment,
                // and nothing is deleted if it has become null.
                if(getActivity() != null && controller.getCurrentChat() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.chat_delete_explanation)
                            .setCancelable(false)
                            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if(controller.getCurrentChat() != null) {
                                        controller.deleteChat(controller.getCurrentChat().getId());
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                return true;
            case R.id.go_to_profile_action:
                openProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. rootView is the base for every findViewById
        // lookup in this class.
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);

        adapter = new ChatMessagesAdapter(this);

        messagesView = rootView.findViewById(R.id.list_msgs);
        messagesView.setAdapter(adapter);
        messagesView.setLayoutManager(layoutManager);

        // When the list's bottom edge moves, the list scrolls by the difference so the same
        // messages stay in view. For example, a bottom going from 1800 to 1200 gives scrollBy(0,
        // 600), which moves the content up 600 pixels.
        messagesView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                messagesView.scrollBy(0, oldBottom - bottom);
            }
        });


        rootView.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so whitespace-only input sends nothing and leaves the field
                // unchanged. A non-empty message is sent, then the field is cleared.
                String message = ((EditText) rootView.findViewById(R.id.answer_edittext)).getText().toString().trim();
                if(!message.isEmpty()) {
                    controller.sendMessage(message);
                    ((EditText) rootView.findViewById(R.id.answer_edittext)).setText("");
                }
            }
        });

        rootView.findViewById(R.id.send_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the ImagePresenter photo flow, and the chosen image comes back through
                // onImageReady.
                attachmentHandler.onRefresh();
            }
        });

        if(pendingLoading >= 0) {
            setLoading(pendingLoading == 1);
            pendingLoading = -1;
        }

        // Detects the soft keyboard on each layout pass by comparing the visible window frame with
        // the root view's height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // While the keyboard is open, each pass records the last visible message. The
                // first pass after it closes restores that position once and clears the flag, so
                // later passes without a keyboard do nothing.
                if (keypadHeight > 500) {
                    // keyboard is opened
                    scrollPosition = ((LinearLayoutManager) messagesView.getLayoutManager()).findLastVisibleItemPosition();
                    keyboardOpen = true;
                } else if (keyboardOpen) {
                    messagesView.scrollToPosition(scrollPosition);
                    keyboardOpen = false;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onError(String msg) {
        setActivityTitle(msg);
    }

    public void setPresenter(ChatPresenter controller) {
        this.controller = controller;
    }

    /**
     * Replaces the whole list and jumps to the newest message at the end. Calls made before
     * onCreateView are dropped, not queued as setLoading calls are.
     */
    public void showMessages(ArrayList<ChatMessage> messages) {
        if(adapter != null) {
            adapter.setMessages(messages);
            messagesView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Appends one message and scrolls to it as the last item. The call is dropped if the view was
     * never created.
     */
    public void addMessage(ChatMessage message) {
        if(adapter != null) {
            adapter.addMessage(message);
            messagesView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public void onUrlClick(String url) {
        if(getActivity() != null)
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onHashtagClick(String tag) {
        if(getActivity() != null) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("query", tag);
            // The search is started through the activity, so its result goes to the activity's
            // onActivityResult with request code 7669, not to this fragment's.
            getActivity().startActivityForResult(intent, 7669);
        }
    }

    @Override
    public void onMentionClick(String item) {
        if(getActivity() != null) {
            AppApplication.trackEvent("Chat", "Go to user");
            // When UserSession.isCurrentUser accepts the nick, the main activity opens on tab 4 and
            // this activity finishes. Any other nick opens UserActivity for it.
            if (UserSession.isCurrentUser(item)) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("tab", 4);
                getActivity().startActivity(intent);
                getActivity().finish();
            } else {
                Intent intent = new Intent(getActivity(), UserActivity.class);
                intent.putExtra("nick", item);
                getActivity().startActivityForResult(intent, 7669);
            }
        }
    }

    @Override
    public void onUploaded(ImageInfo imageInfo) {
        // Called when the upload task finishes, and sends the uploaded image into the chat as a
        // shared item.
        controller.sendSharedItem(imageInfo);
    }

    /**
     * The flag is set first so confirmLeave can close the image even mid-animation. The loader
     * keeps the progress view until the image arrives, while the layout slides in from the
     * device's right edge to 0 over 500 ms.
     */
    public void openImage(ImageInfo imageInfo) {
        zoomedImageVisible = true;
        rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.VISIBLE);
        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        ImageLoader.loadFragmentImageHidingPlaceholder(imageInfo, this, rootView.findViewById(R.id.zoomed_image), rootView.findViewById(R.id.zoomed_image_loading));
        final View zoomedLayout = rootView.findViewById(R.id.zoomed_image_layout);
        zoomedLayout.setVisibility(View.VISIBLE);

        final Animation animation = new TranslateAnimation(deviceWidth, 0, 0, 0);
        animation.setDuration(500);
        zoomedLayout.startAnimation(animation);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
    }

    @Override
    public void onImageReady(Uri imagePath, boolean deleteOnSuccess) {
        // Each ready image starts a new upload task with this fragment as its listener.
        new UploadImageTask(this, imagePath).execute();
        AppApplication.trackEvent("Chat", "Send photo");
    }

    /**
     * INVISIBLE keeps the reply bar's space while blocked. The notice text is set only when
     * blocked and getContext() is non-null.
     */
    public void updateInputState(boolean blocked, String scheme) {
        rootView.findViewById(R.id.answer_layout).setVisibility(blocked ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.blocked_layout).setVisibility(blocked ? View.VISIBLE : View.GONE);

        if(blocked && getContext() != null) {
            // The scheme is lower-cased and compared with R.string.scheme. A match shows the
            // admin-block text as a clickable link that opens the contact email. A null or other
            // scheme shows the plain notice instead.
            if(scheme != null && scheme.toLowerCase().equals(getString(R.string.scheme))) {
                ((TextView) rootView.findViewById(R.id.blocked_text)).setText(R.string.chat_blocked_admin);
                ((TextView) rootView.findViewById(R.id.blocked_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.clickableText));
                rootView.findViewById(R.id.blocked_text).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            ProgressHelper.sendContactEmail(getActivity());
                        }
                    }
                });
            } else {
                ((TextView) rootView.findViewById(R.id.blocked_text)).setText(R.string.chat_blocked);
                ((TextView) rootView.findViewById(R.id.blocked_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkDisabled));
                // Clearing the listener matters because the same view may still hold the email
                // listener from an earlier admin block.
                rootView.findViewById(R.id.blocked_text).setOnClickListener(null);
            }
        }
    }

    /**
     * Skipped when getActivity() is null or finishing. OK casts getActivity() to ChatActivity and shows the chat list.
     */
    public void showRetry() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.block_complete)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Checked again on OK because the activity may be finishing by the
                            // time the user answers.
                            if(getActivity() != null && !getActivity().isFinishing()) {
                                ((ChatActivity) getActivity()).showChatList();
                            }
                        }
                    })
                    .show();
        }
    }

    public void showBlockedContact(final Contact contact) {
        // Shown only while the fragment is visible. Cancel always returns to the chat list. OK is
        // added only when the contact can be unblocked, and it runs the same checkUser call as the
        // block menu item, so the dialog may have just one button.
        if (isVisible()) {
            AlertDialog.Builder confBuilder = new AlertDialog.Builder(getContext())
                    .setMessage(contact.getMsg())
                    .setCancelable(false)
                    .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((ChatActivity) getActivity()).showChatList();
                            }
                        }
                    });

            if (contact.isCanUnblock()) {
                confBuilder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        controller.checkUser(contact.getNick());
                        AppApplication.trackEvent("Chat", "Block");
                    }
                });
            }
            confBuilder.show();
        }
    }
}
