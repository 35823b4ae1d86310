/*
 * Runs a one-to-one chat screen for a single contact whose id is kept in the fragment arguments.
 * onResume looks the contact up in the shared AppState, creating it if absent, and clears its
 * unread count. When that state is flagged invalid or needing a reload, onResume also rebuilds the
 * MessageAdapter, which then pulls pages of history through onLoadMore. Outgoing text, photo,
 * audio, video and gift messages are added to the adapter before they are sent through the
 * activity's api, and SendMessageCallback redraws the list and resends through a captcha dialog
 * when the server asks for one. The slide-up menu panel and the buttons in it share one
 * AtomicBoolean click lock with the GuardedClickListener instances, and the panel show and hide
 * methods set it back to false. The nested SKNotifyEditText reports touches, pastes and the back
 * key so the fragment can track whether the input is open.
 */
package com.mellenia.dating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.inbox.Image;
import com.mellenia.dating.list.LoadingListLayout;
import com.mellenia.dating.widgets.ChatListView;

import app.api.ErrorCode;
import app.api.Request;
import app.api.RequestException;
import app.api.Response;
import app.inbox.AppConfig;
import app.inbox.ChatMessage;
import app.inbox.Notification;
import app.inbox.ServiceOption;
import app.inbox.UserProfile;
import app.inbox.VideoAttachment;
import app.inbox.AudioClip;

import app.requests.BalanceRequest;
import app.requests.ChatMessagesRequest;
import app.requests.ChatReadRequest;
import app.requests.ChatSendRequest;
import app.requests.GiftsRequest;

import app.ui.PhotoChooser;
import app.ui.AudioPlayer;
import app.ui.AudioRecorder;
import app.ui.CaptchaHelper;
import app.ui.CurrentScreenListener;
import app.ui.AppState;
import app.ui.GuardedClickListener;
import app.ui.MessageAdapter;
import app.ui.PaymentFeature;
import app.ui.PhotoGate;
import app.ui.PickResult;
import app.ui.PrivacyRules;
import app.ui.ProfileListener;
import app.ui.UserSession;
import app.ui.VideoPlayer;

import app.feed.FeedLoader;

import app.args.LongArgument;
import app.args.UriArgument;

import app.view.ViewFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Acts as its own click, editor-action, feed-load and profile listener, so the check-read button,
 * message rows, the keyboard send action, history paging and profile reloads all call back into
 * this one instance.
 */
public class ChatFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, FeedLoader.LoadListener, ProfileListener {
    /**
     * Contact id stored in the arguments bundle: setContact writes it and onResume reads it to
     * resolve the UserProfile.
     */
    private static final LongArgument contactIdArg = new LongArgument("contactId");

    private LoadingListLayout listLayout;
    private View newMessageLabel;
    private UserProfile contact;
    private SKNotifyEditText messageInput;
    private ImageButton sendButton;
    private MessageAdapter adapter;
    /**
     * Text of the row whose context menu was last built. onContextItemSelected copies it, and it
     * is not cleared afterwards.
     */
    private String copiedMessage;
    /**
     * Set true by a touch on the input and false by hideKeyboard, the send action or the back key.
     * hideRecorderPanel reads it to decide whether to tell the activity that input is hidden.
     */
    private boolean menuOpen;
    private View contentView, audioRecorderView;
    private AudioRecorder audioRecorder;
    private View photoButton, videoButton, drawButton, galleryButton, audioButton, giftButton;
    private ViewGroup menuContainer;
    private ViewGroup controlPanel;
    private ImageButton menuButton;
    /**
     * Recording limit in milliseconds, taken from config seconds times 1000 or 60000 with no
     * config. It goes to the AudioRecorder and is compared again in sendAudioRecording.
     */
    private int maxAudioMillis;
    /**
     * Price of a read check from getCheckReadCost, forced to 0 in onResume for unlimited premium
     * users. It is both the number in the button label and the cost checked before paying.
     */
    private int checkReadCount;
    /**
     * Shared by every GuardedClickListener in onCreateView. showRecorderPanel and
     * hideRecorderPanel set it back to false.
     */
    private AtomicBoolean clickLock = new AtomicBoolean(false);

    /**
     * The empty bundle must exist before setContact, because contactIdArg.put writes into
     * getArguments(). Enabling the options menu makes onCreateOptionsMenu inflate chat_menu.
     */
    public ChatFragment() {
        setArguments(new Bundle());
        setHasOptionsMenu(true);
    }

    /**
     * The file name is resolved inside the app files dir. An empty AUDIO message is shown in the
     * list before the upload starts, and the callback redraws the list when the request finishes.
     * The file length is cast to int for the size argument.
     */
    private void sendAudio(String audioFilePath) {
        BaseActivity activity = (BaseActivity) getActivity();
        ChatMessage message = new ChatMessage("");
        message.setType(ChatMessage.MessageType.AUDIO);
        adapter.addMessage(message);
        File audioFile = App.getInstance().getFileInFilesDir(audioFilePath);
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        Uri uri = App.getInstance().getFileUri(audioFile);
        int size = (int) audioFile.length();
        activity.api.sendAudio(contact.getId(), message, contentResolver, uri, audioFile.getName(), size,
                     new SendMessageCallback(activity, adapter));
    }

    /**
     * Asks the server for read state and hands the result to the adapter. Called only after
     * adapter.startReadCheck in onClick.
     */
    private void requestMessageCheck() {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.api.checkChatRead(contact.getId(), new ActivityRequestCallback(activity) {
            @Override
            protected void onSuccess(final Request request, final Response response) {
                final ChatReadRequest chatRequest = (ChatReadRequest) response;
                adapter.updateReadState(chatRequest.getReadState());
            }
        });
    }

    /**
     * Passes -1 and the packed paste offset from SKNotifyEditText along with the message, which
     * the caller has already added to the adapter.
     */
    private void sendMessage(ChatMessage message, int pastePos) {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.api.sendChatMessage(contact.getId(), message, -1, pastePos, new SendMessageCallback(activity, adapter));
    }

    /**
     * Unlike sendAudio, takes the File as given rather than resolving a name in the files dir. It
     * shows the VIDEO message before the upload, as sendAudio does.
     */
    private void sendVideo(File videoFile) {
        BaseActivity activity = (BaseActivity) getActivity();

        // Add the pending message and upload the video
        ChatMessage message = new ChatMessage("");
        message.setType(ChatMessage.MessageType.VIDEO);
        adapter.addMessage(message);
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        Uri videoUri = App.getInstance().getFileUri(videoFile);
        int size = (int) videoFile.length();
        activity.api.sendVideo(contact.getId(), message, contentResolver, videoUri, videoFile.getName(), size,
                     new SendMessageCallback(activity, adapter));
    }

    /**
     * Uses GONE rather than INVISIBLE so that a hidden menu button takes no space in the layout.
     */
    private void setViewVisible(final View view, final boolean visible) {
        if (visible) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.GONE);
    }

    /**
     * Only contentState and recorderState are applied, and the menu container is always made
     * visible. If the keyboard side is open, hideKeyboard runs first, and it reports input hidden
     * before onInputShown is sent here.
     */
    private void showRecorderPanel(final int contentState, final int menuState, final int recorderState) {
        if (menuOpen) hideKeyboard();
        contentView.setVisibility(contentState);
        audioRecorderView.setVisibility(recorderState);
        menuContainer.setVisibility(View.VISIBLE);
        resetClickLock();
        final UserActivity userActivity = (UserActivity) getActivity();
        userActivity.onInputShown();
    }

    private void resetClickLock() {
        clickLock.set(false);
    }

    /**
     * Scans the session items for the first non-null option whose service key matches the
     * read-check key, ignoring case, and returns its price. With no item list or no match, the
     * cost is 1.
     */
    private int getCheckReadCost() {
        List <ServiceOption> options = App.getInstance().getSessionState().getItems();
        String checkMessage = PaymentFeature.CHECK_MESSAGE_READ.getKey();
        if (options != null) {
            for (ServiceOption opt : options) {
                if (opt != null && checkMessage.equalsIgnoreCase(opt.getServiceKey())) {
                    return opt.getPrice();
                }
            }
        }
        return 1;
    }

    /**
     * In premium-only mode, the free label goes to unlimited premium users and the plain label to
     * everyone else. Otherwise a positive count is shown as a price, so a price of 5 gives
     * message_check_format with 5, and 0 falls through to the free label.
     */
    private String getCheckReadLabel() {
        UserSession session = App.getInstance().getSessionState();
        boolean premiumOnly = session.getSettings() != null && session.getSettings().isCheckMessagesOnlyForPremium();
        boolean freeCheck = !session.isLimited() && session.getUser().isPremium();
        if (premiumOnly) {
            if (freeCheck) return getResources().getString(R.string.message_check_free_format);
            else return getResources().getString(R.string.message_check);
        }
        if (checkReadCount > 0)
            return getResources().getString(R.string.message_check_format, checkReadCount);
        return getResources().getString(R.string.message_check_free_format);
    }

    /**
     * Hides the panel contents and collapses the container. onInputHidden is skipped while
     * menuOpen is true, so an open keyboard keeps the activity in its input-shown state.
     */
    private void hideRecorderPanel() {
        contentView.setVisibility(View.INVISIBLE);
        audioRecorderView.setVisibility(View.INVISIBLE);
        menuContainer.setVisibility(View.GONE);
        resetClickLock();
        if (!menuOpen) {
            final UserActivity userActivity = (UserActivity) getActivity();
            userActivity.onInputHidden();
        }
    }

    /**
     * Marking the shared state invalidated makes the next onResume build a fresh adapter instead
     * of reusing an old one.
     */
    public static ChatFragment newInstance(final UserProfile profile) {
        App.getInstance().getAppState().setInvalidated(true);
        final ChatFragment f = new ChatFragment();
        f.setContact(profile);

        return f;
    }

    /**
     * Returns true when it consumed the back press by closing the visible panel. The null check
     * covers calls made before onCreateView has run.
     */
    public boolean handleBackPressed() {
        if (menuContainer != null && menuContainer.getVisibility() == View.VISIBLE) {
            hideRecorderPanel();
            return true;
        }
        return false;
    }

    /**
     * addReceivedMessage returns true when the message was added. The list then scrolls if already
     * at the bottom, or else shows the new-message label. The contact is marked read locally and
     * on the server in either case.
     */
    protected void onMessageReceived(final Notification notification) {
        if (adapter.addReceivedMessage(notification.getMessage())) {
            if (((ChatListView) listLayout.getListView()).isAtBottom()) adapter.scrollToBottom();
            else newMessageLabel.setVisibility(View.VISIBLE);
        }
        contact.markRead();

        BaseActivity activity = (BaseActivity) getActivity();
        activity.api.markChatRead(contact.getId(), new ActivityRequestCallback(activity));
    }

    /**
     * Stores only the id. The UserProfile object itself is resolved from AppState in onResume.
     */
    public void setContact(final UserProfile profile) {
        contactIdArg.put(getArguments(), profile.getId());
    }

    /**
     * On confirm, an insufficient balance opens the money screen and stops here. Otherwise the
     * order is sent, and without waiting for its reply the pending gift is replaced by a gift
     * message dated with the server time. Balance limits are applied only when the order succeeds.
     */
    public void showGiftDialog(final GiftsRequest.Gift gift) {
        final BaseActivity activity = (BaseActivity) getActivity();
        final UserSession session = App.getInstance().getSessionState();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.send_gift);
        builder.setMessage(getResources().getString(R.string.give_gift_question, contact.getName()));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final int cost = gift.getPrice();
                if (MediaUtils.openMoneyIfInsufficient(getActivity(), cost)) return;
                activity.api.orderGift(contact.getId(), gift.getId(), new ActivityRequestCallback(activity) {
                    @Override
                    protected void onSuccess(final Request request, final Response response) {
                        final BalanceRequest balanceRequest = (BalanceRequest) response;
                        session.applyLimits(balanceRequest);
                    }
                });
                adapter.removePendingGift();
                Date date = new Date(session.getServerTime());
                ChatMessage message = new ChatMessage(gift, date);
                adapter.addMessage(message);
                adapter.scrollToBottom();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Called from hideKeyboard, the send action and the back key in SKNotifyEditText. It always
     * reports input hidden to the activity.
     */
    protected void setMenuClosed() {
        menuOpen = false;
        final UserActivity userActivity = (UserActivity) getActivity();
        userActivity.onInputHidden();
    }

    /**
     * menuOpen is set before hideRecorderPanel runs, so that call skips onInputHidden and the
     * activity only receives onInputShown.
     */
    protected void setMenuOpen() {
        menuOpen = true;
        hideRecorderPanel();
        final UserActivity userActivity = (UserActivity) getActivity();
        userActivity.onInputShown();
    }

    /**
     * Redraws rows so they pick up the loaded profile. Before onResume has built an adapter there
     * is nothing to redraw.
     */
    @Override
    public void onUserLoaded(final UserProfile contact) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Requests 20 messages starting at the loader's offset and appends them with the server's
     * has-more flag. A gift carried in the reply is added as an extra message built without a
     * date.
     */
    @Override
    public void onLoadMore(final FeedLoader loader, final int offset) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.api.getChatMessages(contact.getId(), offset, 20, new ActivityRequestCallback(activity) {
            @Override
            protected void onSuccess(final Request request, final Response response) {
                final ChatMessagesRequest messagesRequest = (ChatMessagesRequest) response;
                adapter.appendMessages(messagesRequest.getMessages(), messagesRequest.hasMore());
                GiftsRequest.Gift gift = messagesRequest.getGift();
                if (gift != null) {
                    final ChatMessage message = new ChatMessage(gift);
                    adapter.addMessage(message);
                }
            }
        });
    }

    /**
     * Non-OK results are ignored. Code 5 comes from the video button, and the path of the returned
     * Uri is used as a file path. Code 2 comes from the draw button, and its data Uri is the
     * picture. Other codes go to PhotoChooser, and a null pick is dropped. Photos are not sent
     * here but after the confirmation dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 5) {

            final Uri uri = data.getData();

            final File videoFile = new File(uri.getPath());
            sendVideo(videoFile);

        } else {
            Uri photoUri = null;
            if (requestCode == 2) photoUri = data.getData();
            else {
                PickResult pickResult = App.getPhotoChooser().resultFrom(getActivity(), requestCode, resultCode, data);
                if (pickResult != null) photoUri = pickResult.getUri();
            }
            if (photoUri != null) {
                PhotoChooserDialog sendPhotoDialog = new PhotoChooserDialog();
                sendPhotoDialog.setPhotoUri(photoUri);
                sendPhotoDialog.show(getFragmentManager(), "sendPhotoDialog");
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // In premium-only mode, only unlimited premium users may check, and at no charge. Everyone
        // else is sent to the premium screen.
        if (view.getId() == R.id.check_read_btn) {
            final UserSession session = App.getInstance().getSessionState();
            final AppConfig config = session.getSettings();
            boolean premiumOnly =
                config != null && session.getSettings().isCheckMessagesOnlyForPremium();
            boolean freeCheck = !session.isLimited() && session.getUser().isPremium();

            if (premiumOnly) {
                if (freeCheck) {
                    adapter.startReadCheck();
                    requestMessageCheck();
                }
                else
                    PremiumActivity.start(getActivity(), false,
                            R.string.premium_header_check_message);
            } else {
                // Pays checkReadCount. When openMoneyIfInsufficient returns true the balance is
                // short, and the check is not started.
                if (MediaUtils.openMoneyIfInsufficient(getActivity(),
                        checkReadCount)) return;
                adapter.startReadCheck();
                requestMessageCheck();
            }
            return;
        }

        // Message rows carry their ChatMessage as the view tag. Audio and video play when present,
        // gifts and winks do nothing, and any other message opens its attached image if it has
        // one.
        final Object tag = view.getTag();
        if (tag instanceof ChatMessage) {
            final ChatMessage message = (ChatMessage) tag;
            if (message.isAudio()) {
                AudioClip audio = message.getAudio();
                if (audio != null) AudioPlayer.play(getActivity(), audio);
            } else if (message.isVideo()) {
                VideoAttachment video = message.getVideo();
                if (video != null) VideoPlayer.play(getActivity(), video);
            } else if (message.isGift() || message.isWink()) return;
            else {
                final Image attachedFile = message.getAttachedFile();
                if (attachedFile != null) {
                    final PrivacyRules rules = App.getInstance().getSessionState().getPrivacyRules();
                    // Incoming private photos need unlocking unless the contact or photo is already allowed
                    if (message.isIncome() && !rules.isContactTrusted(contact.getId()) &&
                        !rules.isPhotoAllowed(attachedFile.getId()))
                        PhotoGate.show(getActivity(), attachedFile, contact);
                    else
                        PrivatePhotoActivity.start(getActivity(), attachedFile);
                }
            }
        }
    }

    /**
     * Any context item copies the captured text, since the copy item is the only one added.
     * Returns false when no row text was captured.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (copiedMessage != null) {
            ClipboardManager clipboard =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Chat message", copiedMessage);
            clipboard.setPrimaryClip(clipData);
            return true;
        }
        return false;
    }

    /**
     * Only rows containing an R.id.text view get the copy item, and their text is kept for
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View menuView,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        final TextView text = menuView.findViewById(R.id.text);
        if (text != null) {
            contextMenu.add(android.R.string.copy);
            copiedMessage = text.getText().toString();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
    }

    /**
     * Inflates the layout, wires every button to the shared click lock, and hides the capture
     * buttons the device or config cannot support. It then builds the AudioRecorder and loads the
     * privacy rules.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_fragment, container, false);
        if (savedInstanceState != null) {
            // Reads the PhotoChooser state that onSaveInstanceState stored under the same key.
            final Bundle photoBundle = savedInstanceState.getBundle("photoChooser");
            if (photoBundle != null) App.getPhotoChooser().restore(photoBundle);
        }

        final BaseActivity activity = (BaseActivity) getActivity();

        // Set controls
        listLayout = ViewFinder.find(view, R.id.list_group);
        newMessageLabel = ViewFinder.find(view, R.id.new_message_lbl);
        // Starts hidden. onMessageReceived shows it when a message arrives while the list is
        // scrolled up.
        newMessageLabel.setVisibility(View.INVISIBLE);
        newMessageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (adapter != null) adapter.scrollToBottom();
            }
        });
        listLayout.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // The label hides once the last item is visible. For example, a first visible item
                // of 10 with 5 visible rows and 15 in total gives 10 + 5 = 15.
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                    newMessageLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }
        });

        ViewGroup flowContainer = ViewFinder.find(view, R.id.flow_container);
        controlPanel = ViewFinder.find(flowContainer, R.id.control_panel);
        menuContainer = ViewFinder.find(flowContainer, R.id.menu);
        menuButton = ViewFinder.find(controlPanel, R.id.menu_btn);
        menuButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View view) {
                    // The menu button toggles the panel, using contentView visibility as the open
                    // state.
                    if (contentView.getVisibility() == View.VISIBLE) hideRecorderPanel();
                    else showRecorderPanel(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
                }
            });

        messageInput = ViewFinder.find(controlPanel, R.id.message);
        messageInput.setOnEditorActionListener(this);
        messageInput.setShowHideListener(this);
        sendButton = ViewFinder.find(controlPanel, R.id.send);

        sendButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    // A limited account gets the keyboard dismissed and the access-limit screen
                    // instead of a send.
                    if (activity.isAccessLimited()) {
                        final InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                        activity.showAccessLimit(contact);
                        return;
                    }
                    // Trimmed empty text sends nothing. Until the app records that a chat message
                    // was ever sent, text goes through MessageWarningDialog instead of straight to
                    // sendText.
                    final String text = messageInput.getText().toString().trim();
                    if (text.length() > 0) {
                        if (App.getInstance().isChatMsgEverSent()) sendText(text);
                        else MessageWarningDialog.show(getActivity(), text);
                    }
                    release();
                }
            });

        // Set controls
        photoButton = ViewFinder.find(menuContainer, R.id.photo_btn);
        photoButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    // Opens the camera through PhotoChooser, whose result returns in
                    // onActivityResult, unless access is limited.
                    if (activity.isAccessLimited()) activity.showAccessLimit(contact);
                    else App.getPhotoChooser().openCamera(ChatFragment.this);
                }
            });

        galleryButton = ViewFinder.find(menuContainer, R.id.gallery_btn);
        galleryButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    if (activity.isAccessLimited()) activity.showAccessLimit(contact);
                    else App.getPhotoChooser().openGallery(ChatFragment.this);
                }
            });
        giftButton = ViewFinder.find(menuContainer, R.id.gift_btn);
        giftButton.setOnClickListener(
            new GuardedClickListener(clickLock)  {
                @Override
                public void onClickAllowed(View view) {
                    // Closes the panel before switching to the give-gift fragment.
                    hideRecorderPanel();
                    final UserActivity userActivity = (UserActivity) getActivity();
                    userActivity.showFragment(UserActivity.FragmentTag.GIVE_GIFT);
                }
            });
        drawButton = ViewFinder.find(menuContainer, R.id.draw_btn);
        drawButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    if (activity.isAccessLimited()) activity.showAccessLimit(contact);
                    else {
                        // Request code 2 is the one onActivityResult reads directly as a photo
                        // Uri.
                        DrawPictureActivity.startForResult(ChatFragment.this, 2);
                    }
                }
            });

        audioButton = ViewFinder.find(menuContainer, R.id.audio_btn);
        audioButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    if (activity.isAccessLimited()) activity.showAccessLimit(contact);
                    else {
                        // Without microphone permission it asks with code 123, and
                        // onRequestPermissionsResult opens the recorder once that permission is
                        // granted.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 123);
                        } else showRecorderPanel(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                    }
                }
            });
        videoButton = ViewFinder.find(menuContainer, R.id.video_btn);
        videoButton.setOnClickListener(
            new GuardedClickListener(clickLock) {
                @Override
                public void onClickAllowed(View clickedView) {
                    if (activity.isAccessLimited()) activity.showAccessLimit(contact);
                    else {
                        hideRecorderPanel();
                        // Request code 5 is the branch onActivityResult sends as a video.
                        VideoCapture.startForResult(ChatFragment.this, 5);
                    }
                }
            });

        contentView = ViewFinder.find(menuContainer, R.id.content);
        audioRecorderView = ViewFinder.find(menuContainer, R.id.audio_recorder);

        // Without config, the audio and video buttons stay hidden. The photo button depends only
        // on having a camera.
        final AppConfig config = App.getInstance().getSessionState().getSettings();
        setViewVisible(photoButton, MediaUtils.hasCamera(activity));
        setViewVisible(audioButton, MediaUtils.hasMicrophone(activity) && config != null &&
                       config.isRecordAudioEnabled());
        setViewVisible(videoButton,
                       MediaUtils.hasCamera(activity) && config != null && config.isRecordVideoEnabled());

        // A config limit of 90 seconds gives 90000 ms.
        if (config != null) maxAudioMillis = config.getMaxAudioDurationSec() * 1000;
        else maxAudioMillis = 60 * 1000;

        audioRecorder = new AudioRecorder(this, maxAudioMillis);
        // The recorder drives the recorder view inside the menu container.
        audioRecorder.attach(audioRecorderView);

        final PrivacyRules rules = App.getInstance().getSessionState().getPrivacyRules();
        // Loaded here so that onClick can ask whether a contact or photo is allowed when an
        // incoming image is tapped.
        if (rules != null) rules.load(App.getInstance());

        return view;
    }

    @Override
    public void onDestroy() {
        // Frees the adapter's resources before the fragment is destroyed, as onResume does before
        // replacing it.
        if (adapter != null) adapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int action,
                                  final KeyEvent event) {
        // The send action reuses the send button, and so its lock and access checks. It then
        // closes the keyboard and marks the input closed.
        if (action == EditorInfo.IME_ACTION_SEND) {
            sendButton.performClick();
            hideKeyboard();
            setMenuClosed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Deletes the chat on the server and clears the local list at once, without waiting for
        // the reply.
        if (item.getItemId() == R.id.clear) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.api.deleteChat(contact.getId(), new ActivityRequestCallback(activity));
            adapter.clear();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any recording in progress when the screen pauses.
        audioRecorder.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The camera permission's code continues taking a photo and code 123 opens the audio
        // recorder. A denied or empty result does nothing.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (requestCode == PhotoChooser.CAMERA_PERMISSION_REQUEST) {
                App.getPhotoChooser().openCamera(ChatFragment.this);
            } else if (requestCode == 123) {
                // The recorder panel is shown from a posted Runnable on this thread's looper, not
                // inside the permission callback.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRecorderPanel(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resolves the contact from the shared state by id. If none exists, a profile holding only
        // the id is created and registered.
        final long contactId = contactIdArg.get(getArguments());
        contact = App.getInstance().getAppState().getContact(contactId);
        if (contact == null) {
            contact = new UserProfile(contactId);
            App.getInstance().getAppState().addContact(contact);
        }

        // Reset the counter of unread messages
        int count = contact.getUnreadCount();
        if (count > 0) {
            // Subtracts this contact's unread count from the session total before clearing it. A
            // total of 7 with 3 from this contact leaves 4.
            App.getInstance().getSessionState().decreaseUnread(count);
            contact.markRead();
        }

        final AppState credits = App.getInstance().getAppState();
        // The adapter is kept only when one exists and the state is neither invalidated nor due
        // for reload. Otherwise the old one is released and a new one built.
        if (!credits.isInvalidated() && !credits.needsReload() && adapter != null) adapter.notifyDataSetChanged();
        else {
            if (adapter != null) adapter.release();

            // The cost is settled before the adapter is built, because getCheckReadLabel reads
            // checkReadCount.
            checkReadCount = getCheckReadCost();
            UserSession session = App.getInstance().getSessionState();
            if (!session.isLimited() && session.getUser().isPremium()) {
                checkReadCount = 0;
            }
            adapter = new MessageAdapter(this, contact, getCheckReadLabel());
            final String emptyText = getResources().getString(R.string.no_messages, contact.getName());

            // Attaches with an empty list, so history arrives through onLoadMore pages.
            adapter.attach(listLayout, null, new ArrayList <ChatMessage>());
            adapter.setEmptyText(emptyText);
            // Clearing the flag lets later resumes reuse this adapter until newInstance or a
            // reload sets it again.
            credits.setInvalidated(false);
        }
        // The recorder is prepared only when microphone permission is already held.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) audioRecorder.prepare();

        // Each resume starts with the menu panel collapsed and the click lock reset.
        hideRecorderPanel();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        final Bundle photoBundle = new Bundle();
        App.getPhotoChooser().save(photoBundle);
        // Stored under the key that onCreateView reads back.
        state.putBundle("photoChooser", photoBundle);
    }

    /**
     * The message is shown before sending. The input is cleared, and consumePasteOffset zeroes the
     * stored paste position, so the next message reports 0 unless another paste happens.
     */
    public void sendText(final String text) {
        ChatMessage message = new ChatMessage(text);
        // Message added to chat window before sending
        adapter.addMessage(message);

        messageInput.setText("");
        sendMessage(message, messageInput.consumePasteOffset());
    }

    /**
     * A null Uri leaves the message without an attachment. If attachPhoto throws RequestException,
     * a snackbar is shown and the message already added stays in the list.
     */
    public void sendPhoto(final Uri photo) {
        ChatMessage message = new ChatMessage("");
        if (photo != null) message.setAttachedFile(new Image(photo));

        // Message added to chat window before sending
        adapter.addMessage(message);

        BaseActivity activity = (BaseActivity) getActivity();
        try {
            activity.api.attachPhoto(contact.getId(), photo, App.getInstance().getContentResolver(), message,
                               new SendMessageCallback(activity, adapter));
        } catch (RequestException err) {
            MediaUtils.showSnackbar(activity, R.string.cant_send_photo);
        }
    }

    /**
     * Recordings over 1500 ms close the panel and ask for confirmation. One longer than
     * maxAudioMillis gets a different text, but can still be sent. Shorter recordings only get an
     * informational dialog.
     */
    public void sendAudioRecording() {
        final long duration = audioRecorder.getDuration();
        if (duration > 1500) {
            hideRecorderPanel();
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.send_audio_title);
            if (duration > maxAudioMillis) alertBuilder.setMessage(R.string.send_max_duration_audio_msg);
            else alertBuilder.setMessage(R.string.send_audio_msg);
            alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendAudio(audioRecorder.getFileName());
                }
            });
            alertBuilder.setNegativeButton(R.string.no, null);
            alertBuilder.show();
        } else {
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.short_audio_title);
            alertBuilder.setMessage(R.string.short_audio_msg);
            alertBuilder.setNeutralButton(android.R.string.ok, null);
            alertBuilder.show();
        }
    }

    /**
     * Also marks the input closed, so callers such as showRecorderPanel report input hidden
     * through this call.
     */
    protected void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        setMenuClosed();
    }

    protected void reloadMessages() {
        if (adapter != null) adapter.reload();
    }

    /**
     * Holds the chosen photo Uri in its arguments. On yes it finds the chat fragment by its tag,
     * and sends only if that fragment is visible, so otherwise the photo is dropped.
     */
    static public class PhotoChooserDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
        private static final UriArgument photoArg = new UriArgument("photo");

        public PhotoChooserDialog() {
            setArguments(new Bundle());
        }

        public void setPhotoUri(final Uri photo) {
            photoArg.put(getArguments(), photo);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            FragmentManager fm = getFragmentManager();
            final Fragment fr = fm.findFragmentByTag(UserActivity.FragmentTag.CHAT.name());
            if (fr instanceof ChatFragment && fr.isVisible()) {
                final Uri photo = (Uri) photoArg.get(getArguments());
                final ChatFragment chatFragment = (ChatFragment) fr;
                chatFragment.sendPhoto(photo);
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.send_photo_now);
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, null);

            return builder.create();
        }
    }

    /**
     * Records each touch position, and on a paste copies the last touch into the paste fields.
     * setShowHideListener must set owner before any touch or back key arrives, because both call
     * owner without a null check.
     */
    public static class SKNotifyEditText extends EditText {
        private float touchX, touchY;
        private float pasteX, pasteY;
        private ChatFragment owner;

        public SKNotifyEditText(final Context context, final AttributeSet attr) {
            super(context, attr);
        }

        public SKNotifyEditText(final Context context, final AttributeSet attr, final int defStyle) {
            super(context, attr, defStyle);
        }

        // Packs the touch position of the last paste into one int and clears it
        public int consumePasteOffset() {
            // Packs the paste position as x times 10000 plus y. A paste at x 12.5 and y 40 gives
            // 125040, and the value truncates toward zero when cast. With no paste since the last
            // call, the result is 0.
            final int pasteOffset = (int) (pasteX * 10000 + pasteY);
            pasteX = pasteY = 0;
            return pasteOffset;
        }

        @Override
        public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) owner.setMenuClosed();
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onTextContextMenuItem(final int id) {
            final boolean consumed = super.onTextContextMenuItem(id);
            // super runs first, so the paste is applied before its position is recorded.
            if (id == android.R.id.paste) {
                this.pasteX = touchX;
                this.pasteY = touchY;
            }
            return consumed;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            this.touchX = event.getX();
            this.touchY = event.getY();

            // Only ACTION_DOWN opens the input, while every touch event updates the stored
            // position.
            if (event.getAction() == MotionEvent.ACTION_DOWN) owner.setMenuOpen();

            return super.onTouchEvent(event);
        }

        public void setShowHideListener(final ChatFragment owner) {
            this.owner = owner;
        }
    }

    /**
     * Holds the adapter that was current when the send started, so replies update that adapter
     * even if onResume later builds a new one.
     */
    private static class SendMessageCallback extends ActivityRequestCallback {
        private final MessageAdapter adapter;

        public SendMessageCallback(final BaseActivity activity, final MessageAdapter adapter) {
            super(activity);
            this.adapter = adapter;
        }

        @Override
        public void onFinish(Request request) {
            // After every finished send, the list is redrawn and scrolled to the bottom.
            super.onFinish(request);
            adapter.notifyDataSetChanged();
            adapter.scrollToBottom();
        }

        /**
         * Resends with the captcha answer as the message text, plus the pending ids and metadata
         * from the failure data. The callback's adapter is then refreshed.
         */
        private void sendPendingMessage(final long contactId, final long pendingId, final String message, final String giphyId, final String audioMetaData, final String videoMetaData) {
            activity.api.sendChatRecaptcha(message, contactId, pendingId, giphyId, audioMetaData,
                                videoMetaData, CurrentScreenListener.current());
            adapter.refresh();
        }

        @Override
        protected void handleFailure(final Request request, final Response response) {
            // A captcha demand with data opens the captcha dialog and returns before base failure
            // handling. Missing fields default to 0 for contactId, -1 for attachmentId and an
            // empty string for the others.
            int errCode = response.getCode();
            if (ErrorCode.fromCode(errCode) == ErrorCode.CAPTCHA_NEED) {
                final JSONObject data = response.getData();
                if (data != null) {
                    final long contactId = data.optLong("contactId");
                    final long pendingId = data.optLong("attachmentId", -1);
                    final String giphyId = data.optString("giphyId");
                    final String audioMetaData = data.optString("audioMeta");
                    final String videoMetaData = data.optString("videoMeta");
                    CaptchaHelper.show(activity, message ->
                        sendPendingMessage(contactId, pendingId, (String) message, giphyId,
                                           audioMetaData, videoMetaData));
                    return;
                }
            }
            // Any other failure, including a captcha code without data, marks the sent message
            // read and redraws the list before the base handling runs.
            final ChatSendRequest chatRequest = (ChatSendRequest) response;
            final ChatMessage message = chatRequest.getChatMessage();
            message.setRead(true);
            adapter.notifyDataSetChanged();
            super.handleFailure(request, response);
        }

        @Override
        protected void onSuccess(final Request request, final Response response) {
            // The message is already in the list, so success needs only a redraw.
            adapter.notifyDataSetChanged();
        }
    }
}
