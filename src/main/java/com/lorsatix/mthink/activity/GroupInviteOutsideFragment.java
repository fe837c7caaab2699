/*
 * Lets the user pick email addresses from the device contacts, or type new ones, and sends them to
 * the server as invitations to one group. onCreate reads the group id and theme flag from the
 * arguments, and onCreateView builds the title bar, recipient field and list, then starts a
 * contacts loader once READ_CONTACTS is available. onLoadFinished fills the shared ContactList,
 * leaving out addresses that already belong to members. Typing filters that list, tapping a row
 * toggles it as a recipient, and the right title button sends all recipients through
 * ServerApis.inviteEmails. The adapter, the recipient field and the right button's enabled state
 * are shared by every callback, so the view must exist before any loader or listener callback
 * runs.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.Contact;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextEmailRecipient;
import com.lorsatix.mthink.ui.view.UiListView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.ResponseInviteOutsider;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.InputUtils;
import ui.adapter.ListAdapterBase;

import java.util.ArrayList;
import java.util.Collection;

public class GroupInviteOutsideFragment
  extends ChatBaseFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Column order here fixes the cursor indexes used in onLoadFinished: 0 is the contact id, 1 the
   * display name, 2 the email address and 3 the thumbnail URI.
   */
  private static final String[] PROJECTION = {
      ContactsContract.CommonDataKinds.Email.CONTACT_ID,
      ContactsContract.Contacts.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Email.DATA1,
      ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
  };
  /**
   * Set through setListener; both close paths do nothing when it is still null.
   */
  private OnCloseListener listener = null;
  private LayoutInflater inflater = null;
  private LinearLayoutManager layoutManager = null;
  private Activity activity = null;
  private View titleLayout = null;
  private View titleBackground = null;
  private TextView titleText = null;
  private Button leftButton = null;
  private Button rightButton = null;
  private RequestManager glideManager = null;
  private EditTextEmailRecipient recipientInput = null;
  private BackgroundTask.TaskExecutor taskExecutor = new BackgroundTask.TaskExecutor();
  /**
   * Backs the list adapter. Its size() and get() switch to the filtered subset while a filter is
   * active, so adapter positions are always positions in the visible list.
   */
  private GroupInviteOutsideFragment.ContactList contacts = new GroupInviteOutsideFragment.ContactList();
  private UiListView listView = null;
  private ListAdapterBase adapter = null;
  private ContentStore contentStore = ContentStore.getInstance();
  private String groupId = null;
  private GroupInfo groupInfo = null;
  private boolean useGroupTheme = false;
  /**
   * Set by the input's touch listener and cleared by isAutoRefreshEnabled after it hides the
   * keyboard.
   */
  private boolean inputTouched = false;
  /**
   * Nulled by the dismiss listener, so the upload callbacks can tell whether a dialog is still
   * showing before dismissing it.
   */
  private BaseDialog loadingDialog = null;
  private ChatConnection chatConnection = null;
  /**
   * Keeps the list's selection icons and the send button in step with the recipient field. Every
   * handler that can change recipients refreshes the adapter, because rows read their selected
   * state from the field on each bind.
   */
  private EditTextEmailRecipient.RecipientListener recipientListener = new EditTextEmailRecipient.RecipientListener()
  {
    @Override
    public void onOpenContactsClicked(EditTextEmailRecipient recipient) {}
    
    @Override
    public void onRecipientSelected(EditTextEmailRecipient recipient)
    {
      GroupInviteOutsideFragment.this.adapter.notifyDataSetChanged();
      
      // Throughout this class a null result from getRecipients() is treated as no recipients.
      if (GroupInviteOutsideFragment.this.recipientInput.getRecipients() == null) {
        GroupInviteOutsideFragment.this.rightButton.setEnabled(false);
      }
    }
    
    @Override
    public void onRecipientsChanged(EditTextEmailRecipient recipient)
    {
      // Send is enabled only when nothing is left half typed and at least one recipient exists.
      // For example, one recipient plus the typed text "ab" disables the button until that text is
      // finished or cleared.
      if ((TextUtils.isEmpty(recipient.getEditTextInputText())) && (recipient.getRecipients() != null)) {
        GroupInviteOutsideFragment.this.rightButton.setEnabled(true);
      } else {
        GroupInviteOutsideFragment.this.rightButton.setEnabled(false);
      }
    }
    
    @Override
    public boolean onBackspace(EditTextEmailRecipient recipient)
    {
      // Refreshes the rows so their icons follow any recipient change the backspace caused.
      GroupInviteOutsideFragment.this.adapter.notifyDataSetChanged();
      return false;
    }
    
    // Handles a typed address. An exact, case-sensitive match with an existing member's email is
    // rejected with a toast. Otherwise a valid address reuses the loaded Contact with the same
    // email, so containsRecipient marks its row. If no such contact exists, a new one is created.
    // Empty input is ignored, and invalid input only shows a toast.
    @Override
    public void onEditorDone(EditTextEmailRecipient recipient)
    {
      ArrayList<UserInfo> users = GroupInviteOutsideFragment.this.contentStore.getUsers();
      String input = recipient.getEditTextInputText();
      for (UserInfo user : users)
      {
        String email = user.email;
        if ((email == null) || (!email.equals(input))) {
          continue;
        }
        Toast.makeText(GroupInviteOutsideFragment.this.activity, R.string.error_member_invite_outsider, 0).show();
        return;
      }
      if (!TextUtils.isEmpty(input)) {
        if (AppUtils.isValidEmail(input))
        {
          for (Contact contact : GroupInviteOutsideFragment.this.contacts)
          {
            if (contact.getEmail().equals(input))
            {
              GroupInviteOutsideFragment.this.recipientInput.addRecipient(contact);
              GroupInviteOutsideFragment.this.recipientInput.clearInput();
              return;
            }
          }
          // An address typed by hand becomes a contact whose name is the address itself, with no
          // contact id or photo.
          Contact contact = new Contact();
          contact.setName(recipient.getEditTextInputText());
          contact.setEmail(recipient.getEditTextInputText());
          GroupInviteOutsideFragment.this.recipientInput.addRecipient(contact);
          GroupInviteOutsideFragment.this.recipientInput.clearInput();
          GroupInviteOutsideFragment.this.rightButton.setEnabled(true);
        }
        else
        {
          Toast.makeText(GroupInviteOutsideFragment.this.activity, R.string.error_email, 0).show();
        }
      }
    }
  };
  /**
   * Recycles row views by storing a ContactViewHolder in the view tag, then binds the contact at
   * the given position. Because get() goes through ContactList, the contact comes from the
   * filtered subset while a filter is active.
   */
  private ListAdapterBase.ViewProvider viewProvider = new ListAdapterBase.ViewProvider()
  {
    @Override
    public View createView(ListAdapter listAdapter, int position, View convertView, ViewGroup parent)
    {
      GroupInviteOutsideFragment.ContactViewHolder holder;
      if (convertView == null)
      {
        convertView = GroupInviteOutsideFragment.this.inflater.inflate(R.layout.item_list_group_invite_outside, null);
        holder = new GroupInviteOutsideFragment.ContactViewHolder(convertView);
        convertView.setTag(holder);
      }
      else
      {
        holder = (GroupInviteOutsideFragment.ContactViewHolder)convertView.getTag();
      }
      Contact contact = GroupInviteOutsideFragment.this.contacts.get(position);
      holder.contact = contact;
      holder.nameText.setText(contact.getName());
      holder.emailText.setText(contact.getEmail());
      
      // An empty photo URI is passed as null, leaving ImageLoader to handle the no-photo case.
      if (!TextUtils.isEmpty(contact.getPhotoUri())) {
        ImageLoader.displayUserThumb(GroupInviteOutsideFragment.this.glideManager, contact.getPhotoUri(), holder.photoImage);
      } else {
        ImageLoader.displayUserThumb(GroupInviteOutsideFragment.this.glideManager, null, holder.photoImage);
      }
      // Selection is recomputed from the recipient field on each bind, not stored in the row.
      holder.setSelectedState(GroupInviteOutsideFragment.this.recipientInput.containsRecipient(contact));
      return convertView;
    }
  };
  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      int id = view.getId();
      
      if (id == R.id.title_left_button)
      {
        if (GroupInviteOutsideFragment.this.listener != null) {
          // Called only for its side effect of hiding the keyboard before the fragment is closed;
          // the return value is ignored.
          GroupInviteOutsideFragment.this.isAutoRefreshEnabled();
          GroupInviteOutsideFragment.this.listener.onClose(GroupInviteOutsideFragment.this);
        }
      }
      else if (id == R.id.title_right_button) {
        GroupInviteOutsideFragment.this.sendInvites();
      }
    }
  };
  private TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void afterTextChanged(Editable editable) {}
    
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
      try
      {
        // The query is lowercased here. ContactList.filter then tests it against both the original
        // and the lowercased email and name.
        String query = text.toString().toLowerCase();
        GroupInviteOutsideFragment.this.contacts.filter(query);
        GroupInviteOutsideFragment.this.adapter.notifyDataSetChanged();
      }
      catch (Exception e)
      {
        Logger.error("GroupInviteFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
      }
    }
  };
  
  /**
   * Sets the theme flag so onCreateView tints the title bar with the group's palette color.
   * newInstance leaves the flag out, and onCreate reads that as false.
   */
  public static GroupInviteOutsideFragment newThemedInstance(String groupId)
  {
    Bundle args = new Bundle();
    args.putString("tttalk_fragment_group_id", groupId);
    args.putBoolean("tttalk_fragment_group_theme", true);
    ChatBaseFragment fragment = new GroupInviteOutsideFragment();
    fragment.setArguments(args);
    return (GroupInviteOutsideFragment)fragment;
  }
  
  public static GroupInviteOutsideFragment newInstance(String groupId)
  {
    Bundle args = new Bundle();
    args.putString("tttalk_fragment_group_id", groupId);
    GroupInviteOutsideFragment fragment = new GroupInviteOutsideFragment();
    fragment.setArguments(args);
    return fragment;
  }
  
  /**
   * Precondition: at least one recipient, which holds because the send button is enabled only
   * while recipients exist. Emails are sent in the field's order. A loading dialog covers the
   * request. On success a completion dialog is shown, whose button closes the fragment. On failure
   * the loading dialog is only dismissed.
   */
  private void sendInvites()
  {
    Contact[] recipients = this.recipientInput.getRecipients();
    ArrayList<String> emails = new ArrayList<>();
    for (Contact recipient : recipients)
    {
      emails.add(recipient.getEmail());
    }
    this.loadingDialog = LoadingDialogFactory.create(this.activity);
    this.loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        GroupInviteOutsideFragment.this.loadingDialog = null;
      }
    });
    this.loadingDialog.show();
    // parseResponse below builds a ResponseInviteOutsider, which is what lets onSuccess cast the
    // result.
    ServerApis.inviteEmails(this.activity, 0, this.groupId, emails, new UploadCallback()
    {
      @Override
      public void onFailure(int requestId, int errorCode, ErrorResponse error)
      {
        if (GroupInviteOutsideFragment.this.loadingDialog != null) {
          GroupInviteOutsideFragment.this.loadingDialog.dismiss();
        }
      }
      
      @Override
      public void onStart(int requestId, String url) {}
      
      @Override
      public void onSuccess(int requestId, String url, ResponseBase result)
      {
        if (GroupInviteOutsideFragment.this.loadingDialog != null) {
          GroupInviteOutsideFragment.this.loadingDialog.dismiss();
        }
        ResponseInviteOutsider response = (ResponseInviteOutsider)result;
        
        if ((response.getStatusCode() != 200) && (!response.isFailed()))
        {
          // Applies the returned batch, then hands the response's store and content values to the
          // shared ChatConnection.
          response.applyBatch(GroupInviteOutsideFragment.this.activity);
          GroupInviteOutsideFragment.this.chatConnection.setStore(response.getStore());
          GroupInviteOutsideFragment.this.chatConnection.setContentValues(response.getContentValue());
        }
        // The completion dialog's button dismisses the dialog, hides the keyboard and notifies the
        // close listener, as the back button does.
        DialogHelper.create(GroupInviteOutsideFragment.this.activity, 4278190080L, R.string.member_invite_outsider_completed, new DialogHelper.DialogClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            
            if (GroupInviteOutsideFragment.this.listener != null) {
              GroupInviteOutsideFragment.this.isAutoRefreshEnabled();
              GroupInviteOutsideFragment.this.listener.onClose(GroupInviteOutsideFragment.this);
            }
          }
        }).show();
      }
      
      @Override
      public ResponseBase parseResponse(int requestId, String url, String body)
      {
        return (ResponseInviteOutsider)ResponseBase.create(ResponseInviteOutsider.class, body);
      }
    });
  }
  
  @Override
  public int getInvalidId()
  {
    return 30;
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Queries every email row on the device, sorted by display name with localized collation. A
    // contact with several addresses gives one row for each address.
    return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, "display_name COLLATE LOCALIZED ASC");
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.activity = getActivity();
    Bundle arguments = getArguments();
    // Expects arguments set by newInstance or newThemedInstance; getArguments() is used without a
    // null check.
    this.groupId = arguments.getString("tttalk_fragment_group_id");
    this.useGroupTheme = arguments.getBoolean("tttalk_fragment_group_theme", false);
    this.chatConnection = ChatConnection.getInstance(this.activity);
    if (this.groupId != null) {
      // groupInfo stays null when there is no group id or the store has no entry for it;
      // onCreateView checks for null before theming or titling.
      this.groupInfo = this.contentStore.getGroupInfo(this.groupId);
    }
  }
  
  // Hides the soft keyboard if the recipient input was touched.
  @Override
  public boolean isAutoRefreshEnabled()
  {
    if ((isAdded()) && (this.inputTouched))
    {
      InputUtils.hideKeyboard(this.activity, this.recipientInput.getInputText());
      this.inputTouched = false;
      return true;
    }
    return false;
  }
  
  @Override
  public boolean isLoadMoreEnabled()
  {
    // Hides the keyboard when the input was touched, then defers to the base class for the result.
    isAutoRefreshEnabled();
    return super.isLoadMoreEnabled();
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    // Each delivery rebuilds the list from scratch, so a reloaded cursor never leaves duplicate
    // rows.
    this.contacts.clear();
    
    // Rewinds first, because the loader can deliver a cursor that was already advanced.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      if (AppUtils.isValidEmail(cursor.getString(2)))
      {
        ArrayList<UserInfo> users = this.contentStore.getUsers();
        String address = cursor.getString(2);
        // Skip addresses that already belong to a member.
        boolean isMember = false;
        for (UserInfo user : users)
        {
          String email = user.email;
          if ((email != null) && (email.equals(address)))
          {
            isMember = true;
            break;
          }
        }
        // Rows whose address fails isValidEmail never reach this point, so every listed contact
        // has a valid email.
        if (!isMember)
        {
          Contact contact = new Contact();
          contact.setContactId(cursor.getInt(0));
          contact.setName(cursor.getString(1));
          contact.setEmail(cursor.getString(2));
          contact.setPhotoUri(cursor.getString(3));
          this.contacts.add(contact);
        }
      }
    }
    this.adapter.notifyDataSetChanged();
  }
  
  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    getActivity().getWindow().setSoftInputMode(16);
    View view = layoutInflater.inflate(R.layout.group_invite_outside_fragment, container, false);
    this.layoutManager = new LinearLayoutManager(this.activity);
    this.inflater = layoutInflater;
    this.titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
    this.titleLayout.setVisibility(0);
    this.titleBackground = ViewFinder.findChildView(this.titleLayout, R.id.title_background);
    this.titleText = ((TextView)ViewFinder.findChildView(this.titleLayout, R.id.title_title_text));
    this.leftButton = ((Button)ViewFinder.findChildView(this.titleLayout, R.id.title_left_button));
    this.rightButton = ((Button)ViewFinder.findChildView(this.titleLayout, R.id.title_right_button));
    
    // The palette color is applied only when the group is known and the themed factory was used.
    if ((this.groupInfo != null) && (this.useGroupTheme))
    {
      int color = AppConfig.paletteColor(this.groupInfo.colorIndex);
      this.titleBackground.setBackgroundColor(color);
    }
    if ((this.groupInfo != null) && (!TextUtils.isEmpty(this.groupInfo.name))) {
      this.titleText.setText(this.groupInfo.name);
    }
    styleButton(this.rightButton, R.string.action_add);
    this.leftButton.setOnClickListener(this.clickListener);
    this.rightButton.setOnClickListener(this.clickListener);
    // Send stays disabled until a recipient is picked or typed.
    this.rightButton.setEnabled(false);
    this.glideManager = ImageLoader.requestManagerFor(this);
    this.recipientInput = ((EditTextEmailRecipient)ViewFinder.findChildView(view, R.id.edit_to_recipient));
    this.recipientInput.setHintText(R.string.action_invite);
    this.recipientInput.setVisibilityBtnAddRecipient(8);
    this.recipientInput.setExternalTextWatcher(this.textWatcher);
    this.recipientInput.setOnClickEmailRecipientListener(this.recipientListener);
    this.recipientInput.setShortDisplayMode(true);
    // Returns false so the edit text still handles the touch; the listener only records that the
    // keyboard may be open.
    this.recipientInput.getInputText().setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event)
      {
        GroupInviteOutsideFragment.this.inputTouched = true;
        return false;
      }
    });
    this.listView = ((UiListView)ViewFinder.findChildView(view, R.id.ui_list_view));
    this.listView.setOnGetListViewEventListener(this.viewProvider);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId)
      {
        // The holder comes from the tag set in createView; rows without one are ignored.
        GroupInviteOutsideFragment.ContactViewHolder holder = (GroupInviteOutsideFragment.ContactViewHolder)itemView.getTag();
        
        if (holder != null)
        {
          Contact contact = holder.contact;
          if ((contact != null) && (contact.getEmail() != null))
          {
            // Tapping a row toggles it: a selected contact is removed, and an unselected one is
            // added.
            if (GroupInviteOutsideFragment.this.recipientInput.containsRecipient(contact))
            {
              GroupInviteOutsideFragment.this.recipientInput.removeRecipient(contact);
              
              if (GroupInviteOutsideFragment.this.recipientInput.getRecipients() == null)
              {
                GroupInviteOutsideFragment.this.rightButton.setEnabled(false);
                // Once the last recipient is removed, send is disabled and the hint is restored.
                GroupInviteOutsideFragment.this.recipientInput.setHintText(R.string.action_invite);
              }
              GroupInviteOutsideFragment.this.adapter.notifyDataSetChanged();
            }
            else
            {
              GroupInviteOutsideFragment.this.recipientInput.addRecipient(contact);
              // Clearing the input also clears the filter text, so after a pick the list is no
              // longer filtered.
              GroupInviteOutsideFragment.this.recipientInput.clearInput();
              GroupInviteOutsideFragment.this.adapter.notifyDataSetChanged();
              GroupInviteOutsideFragment.this.rightButton.setEnabled(true);
            }
          }
          else
          {
            Logger.warn("GroupInviteFragment", "onItemClick - Email is NULL");
          }
        }
      }
    });
    // The adapter reads rows from contacts, so every change to that list needs
    // notifyDataSetChanged.
    this.adapter = this.listView.createListAdapter(this.activity, this.contacts);
    this.listView.setAdapter(this.adapter);
    
    // On API 23 and later the loader starts only after READ_CONTACTS is granted; if it is not
    // granted, the list stays empty. Older versions grant the permission at install, so the loader
    // starts at once.
    if (Build.VERSION.SDK_INT >= 23)
    {
      String[] permissions = new String[] { "android.permission.READ_CONTACTS" };
      Permissions.Options options = new Permissions.Options();
      // Fills the permission template with the contacts permission name for the settings dialog
      // text.
      String message = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_contact));
      options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
      options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
      options.setSettingsDialogMessage(message);
      Permissions.check(getActivity(), permissions, null, options, new PermissionHandler()
      {
        @Override
        public void onGranted()
        {
          GroupInviteOutsideFragment.this.getLoaderManager().initLoader(0, null, GroupInviteOutsideFragment.this);
        }
      });
    }
    else
    {
      getLoaderManager().initLoader(0, null, this);
    }
    return view;
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Empties the list when the loader's cursor goes away, so no rows are bound against a closed
    // cursor.
    this.contacts.clear();
    this.adapter.notifyDataSetChanged();
  }
  
  public void setListener(OnCloseListener listener)
  {
    this.listener = listener;
  }
  
  public static abstract interface OnCloseListener
  {
    public abstract void onClose(GroupInviteOutsideFragment fragment);
  }
  
  /**
   * An ArrayList holding every loaded contact, plus a second list holding the subset that matches
   * the current filter. While filtering is true, size(), get() and remove() act on that subset, so
   * the adapter shows only matches.
   */
  private class ContactList
    extends ArrayList<Contact>
  {
    private ArrayList<Contact> filtered = new ArrayList<>();
    private boolean filtering = false;
    private String filterText = null;
    
    private ContactList() {}
    
    @Override
    public boolean addAll(Collection<? extends Contact> collection)
    {
      // Replaces the whole contents rather than appending, then reapplies any active filter so the
      // subset matches the new data.
      super.clear();
      boolean added = super.addAll(collection);
      if (this.filtering) {
        filter(this.filterText);
      }
      return added;
    }
    
    @Override
    public Contact get(int index)
    {
      if (this.filtering) {
        return (Contact)this.filtered.get(index);
      }
      return (Contact)super.get(index);
    }
    
    public void filter(String text)
    {
      this.filterText = text;
      this.filtered.clear();
      if ((!TextUtils.isEmpty(text)) && (!text.equals(",")))
      {
        this.filtering = true;
        for (Contact contact : this)
        {
          if (!TextUtils.isEmpty(contact.getEmail()))
          {
            String email = contact.getEmail();
            String lowerEmail = email.toLowerCase();
            if ((email.contains(text)) || 
              (lowerEmail.contains(text)) || 
              (AppUtils.StringMatcher.fuzzyMatch(lowerEmail, text)))
            {
              this.filtered.add(contact);
              continue;
            }
          }
          if (!TextUtils.isEmpty(contact.getName()))
          {
            String name = contact.getName();
            String lowerName = name.toLowerCase();
            if ((!name.contains(text)) && 
              (!lowerName.contains(text)) && 
              (!AppUtils.StringMatcher.fuzzyMatch(lowerName, text))) {
              continue;
            }
            this.filtered.add(contact);
          }
        }
      }
      else
      {
        this.filtering = false;
      }
    }
    
    @Override
    public Contact remove(int index)
    {
      // The index refers to the full list. The removed contact is also dropped from the subset, so
      // both stay consistent.
      Contact contact = (Contact)super.remove(index);
      if (this.filtering) {
        this.filtered.remove(contact);
      }
      return contact;
    }
    
    @Override
    public boolean remove(Object item)
    {
      // While filtering, the item is removed only from the subset; the full list keeps it.
      if (this.filtering) {
        return this.filtered.remove(item);
      }
      return super.remove(item);
    }
    
    @Override
    public int size()
    {
      if (this.filtering) {
        return this.filtered.size();
      }
      return super.size();
    }
  }
  
  /**
   * Used as a plain tag holder for ListView rows; the RecyclerView base class only carries the
   * item view.
   */
  class ContactViewHolder
    extends RecyclerView.ViewHolder
  {
    public Contact contact;
    public TextView emailText;
    public TextView nameText;
    public ImageView photoImage;
    public ImageView selectedIcon;
    
    public ContactViewHolder(View itemView)
    {
      super(itemView);
      this.nameText = ((TextView)ViewFinder.findChildView(itemView, R.id.name_text));
      this.emailText = ((TextView)ViewFinder.findChildView(itemView, R.id.email_text));
      this.photoImage = ((ImageView)ViewFinder.findChildView(itemView, R.id.photo_image));
      this.selectedIcon = ((ImageView)ViewFinder.findChildView(itemView, R.id.selected_icon));
    }
    
    /**
     * The icon is always made visible; only its image changes between the on and off states.
     */
    public void setSelectedState(boolean selected)
    {
      this.selectedIcon.setVisibility(0);
      
      if (selected) {
        this.selectedIcon.setImageResource(R.drawable.ic_selected_on);
      } else {
        this.selectedIcon.setImageResource(R.drawable.ic_selected_off);
      }
    }
  }
}
