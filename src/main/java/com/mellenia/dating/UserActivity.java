package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.api.Request;
import app.api.Response;
import app.inbox.Notification;
import app.inbox.UserProfile;
import app.requests.ProfileRequest;
import app.ui.AppState;
import app.ui.ProfileListener;
import app.view.ViewFinder;

/**
 * One contact's screen: chat, gifts to give, photos and details, one section at a time under a
 * bar that switches between them. The contact's full profile is loaded on start and handed to
 * the section shown.
 */
public class UserActivity extends BaseActivity {

    /**
     * The sections; each name is also the tag of its fragment.
     */
    public enum FragmentTag {
        /**
         * Renaming a constant changes both the fragment tags and the values carried in the section
         * extra.
         */
        CHAT, GIVE_GIFT, PHOTOS, PHOTO_FULL, DETAILS
    }

    private static final String USER_ID_EXTRA = "userId";
    private static final String SECTION_EXTRA = "section";

    private long contactId;
    private UserProfile contact;
    private View sectionBar;

    public static void start(Context context, long userId, FragmentTag section) {
        final Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(USER_ID_EXTRA, userId);
        // Passed by name and read back with valueOf in onCreate.
        intent.putExtra(SECTION_EXTRA, section.name());
        context.startActivity(intent);
    }

    /**
     * Keeps the given profile for the screen, so it shows at once while the full one loads.
     */
    public static void startWithUser(Context context, UserProfile user, FragmentTag section) {
        final AppState credits = App.getInstance().getAppState();
        // A profile already stored for this id is kept, not replaced by the one passed in.
        if (credits.getContact(user.getId()) == null) credits.addContact(user);
        start(context, user.getId(), section);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.user_activity);

        // A missing extra gives id 0.
        contactId = getIntent().getLongExtra(USER_ID_EXTRA, 0);
        final AppState credits = App.getInstance().getAppState();
        contact = credits.getContact(contactId);
        // An unknown contact gets a bare profile with only its id, stored so that sections can
        // find it by id until the full one loads.
        if (contact == null) {
            contact = new UserProfile(contactId);
            credits.addContact(contact);
        }
        // The bare profile may not have a name yet; loadProfile sets the title again.
        setTitle(contact.getName());

        sectionBar = ViewFinder.find(this, R.id.section_bar);
        bindSectionButton(R.id.chat_btn, FragmentTag.CHAT);
        bindSectionButton(R.id.gifts_btn, FragmentTag.GIVE_GIFT);
        bindSectionButton(R.id.photos_btn, FragmentTag.PHOTOS);
        bindSectionButton(R.id.info_btn, FragmentTag.DETAILS);

        // A recreated activity gets its fragments back from the fragment manager.
        if (state == null) {
            final String section = getIntent().getStringExtra(SECTION_EXTRA);
            // A missing section opens the chat; a name that is not a constant makes valueOf throw.
            showFragment(section == null ? FragmentTag.CHAT : FragmentTag.valueOf(section));
        }
        // Runs on every creation, recreations included, so the profile is always fresh.
        loadProfile();
    }

    private void bindSectionButton(int id, final FragmentTag tag) {
        ViewFinder.find(this, id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(tag);
            }
        });
    }

    private void loadProfile() {
        api.getProfile(contact, 0, new ActivityRequestCallback(this) {
            @Override
            protected void onSuccess(Request request, Response response) {
                final UserProfile profile = ((ProfileRequest) response).getProfile();
                // Without a profile in the reply, the screen keeps what it has.
                if (profile == null) return;
                contact = profile;
                final AppState credits = App.getInstance().getAppState();
                // The store keeps an existing entry for this id; the loaded profile replaces only
                // this screen's own reference.
                if (credits.getContact(profile.getId()) == null) credits.addContact(profile);
                setTitle(profile.getName());
                final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
                // Only the section on show gets the profile; sections created later get it through
                // newInstance.
                if (shown instanceof ProfileListener) ((ProfileListener) shown).onUserLoaded(profile);
            }
        });
    }

    /**
     * Shows a section in place of the current one; a section already shown stays as it is.
     */
    public void showFragment(FragmentTag tag) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment current = fm.findFragmentById(R.id.content_fragment);
        // Compared by tag, so a repeat tap on the shown section does nothing.
        if (current != null && tag.name().equals(current.getTag())) return;

        final Fragment fragment;
        switch (tag) {
            case CHAT:
                fragment = ChatFragment.newInstance(contact);
                break;
            case GIVE_GIFT:
                fragment = GiveGiftFragment.newInstance(contact);
                break;
            case DETAILS:
                fragment = DetailsFragment.newInstance(contact);
                break;
            default:
                // A full photo opens from the photo grid, which is where it starts.
                tag = FragmentTag.PHOTOS;
                fragment = PhotoGalleryFragment.newInstance(contact);
                break;
        }
        // A photo opened from the grid is on the back stack; switching sections drops it.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Tagged with the section name, which the checks above and findFragmentByTag rely on.
        fm.beginTransaction().replace(R.id.content_fragment, fragment, tag.name()).commit();
    }

    /**
     * The chat's keyboard or attachment menu opened: the section bar makes room for it.
     */
    public void onInputShown() {
        sectionBar.setVisibility(View.GONE);
    }

    public void onInputHidden() {
        sectionBar.setVisibility(View.VISIBLE);
    }

    /**
     * A message from the contact whose chat is open goes into the chat; any other is announced
     * as usual.
     */
    @Override
    public void showMessageNotification(Notification notification) {
        final Fragment chat = getSupportFragmentManager().findFragmentByTag(FragmentTag.CHAT.name());
        // Only for the contact in the intent, and only while its chat is on show; a chat in the
        // fragment manager but hidden does not count.
        if (notification.getContactId() == contactId && chat instanceof ChatFragment && chat.isVisible()) {
            ((ChatFragment) chat).onMessageReceived(notification);
        } else {
            super.showMessageNotification(notification);
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment chat = getSupportFragmentManager().findFragmentByTag(FragmentTag.CHAT.name());
        // The chat gets back first; true means it has used it, for example to close its input.
        if (chat instanceof ChatFragment && chat.isVisible() && ((ChatFragment) chat).handleBackPressed()) return;
        super.onBackPressed();
    }

    /**
     * The contact's details section.
     */
    public static class DetailsFragment extends Fragment implements ProfileListener {
        /**
         * Only the id is kept; the profile is looked up again in AppState, so a recreated fragment
         * needs no parcelled profile.
         */
        private static final String USER_ID_ARG = "contactId";
        private TextView details;

        public static DetailsFragment newInstance(UserProfile contact) {
            final DetailsFragment fragment = new DetailsFragment();
            final Bundle args = new Bundle();
            args.putLong(USER_ID_ARG, contact.getId());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            final View view = inflater.inflate(R.layout.user_details_fragment, container, false);
            details = ViewFinder.find(view, R.id.details);
            final UserProfile contact = App.getInstance().getAppState().getContact(getArguments().getLong(USER_ID_ARG));
            // Without a stored contact the text stays empty until the activity hands one over.
            if (contact != null) onUserLoaded(contact);
            return view;
        }

        @Override
        public void onUserLoaded(UserProfile user) {
            // The activity may call this before the view exists.
            if (details == null) return;
            final StringBuilder text = new StringBuilder();
            if (user.getName() != null) text.append(user.getName());
            // An age of 0 or less is left out: the first line is then only the name.
            if (user.getAge() > 0) text.append(", ").append(user.getAge());
            if (user.getMotto() != null && user.getMotto().length() > 0) text.append("\n\n").append(user.getMotto());
            // One row each for what the user has filled in; a detail's value is its chosen labels.
            if (user.getStatus() != null && user.getStatus().length() > 0) text.append("\n").append(user.getStatus());
            if (user.getLocation() != null && user.getLocation().length() > 0)
                text.append("\n").append(getString(R.string.location_lbl)).append(": ").append(user.getLocation());
            if (user.getHeight() > 0)
                text.append("\n").append(getString(R.string.height_lbl)).append(": ").append(user.getHeight());
            if (user.getDetails() != null) {
                for (UserProfile.Detail detail : user.getDetails()) {
                    // Details with nothing chosen get no row.
                    if (!detail.hasValue()) continue;
                    text.append("\n").append(detail.getCaption()).append(":");
                    // The first label follows a space and later ones a comma, as in "Caption: A,
                    // B".
                    String separator = " ";
                    for (UserProfile.Option option : detail.getOptions()) {
                        if (!option.isSelected()) continue;
                        text.append(separator).append(option.getLabel());
                        separator = ", ";
                    }
                }
            }
            details.setText(text);
        }
    }
}
