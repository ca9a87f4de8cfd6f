/*
 * Lets the user pick files to send, either from a list of a local directory or through the system
 * document picker. A header row at list position 0 opens the picker; the other rows map to adapter
 * items after subtracting the header count. A long press outside a subdirectory enters
 * multi-select, after which clicks toggle selections and the hosting SelectFileActivity toolbar
 * shows the count. Picks from the list, from the picker and from finishWithSelection all go
 * through approveFiles, which shows the send dialog.
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.RichMessageHelper;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.framework.BaseKandyFragment;
import com.talsatix.log.LogManager;
import com.talsatix.ui.FileListAdapter;
import com.tortanor.ui.SelectFileActivity;

import java.io.File;
import java.util.ArrayList;

public class FilesListFragment extends BaseKandyFragment
{
    ListView           filesList;
    FileListAdapter    adapter;
    LinearLayout       browseContent  = null;
    /**
     * Set only by a long press and cleared by clearSelection; while true, every click toggles a
     * selection instead of sending.
     */
    boolean inMultiSelect = false;
    /**
     * True after changeDirectory gets a non-null path; blocks entering multi-select and hides the
     * browse header.
     */
    boolean inSubdirectory = false;

    /**
     * The adapter is created before any view, starting in the public Downloads directory; setPath
     * is skipped when that directory is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        adapter = new FileListAdapter(getActivity());

        File downloadPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (downloadPath != null)
        {
            adapter.setPath(downloadPath.getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_files_list, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filesList = (ListView) view.findViewById(R.id.files_list);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The header is inflated with a null parent; it is the row at position 0 that opens the
        // system picker.
        View headerView = inflater.inflate(R.layout.files_browse_item, null);

        // Passing true makes the header selectable, so its clicks reach handleItemClick.
        filesList.addHeaderView(headerView,null,true);

        browseContent = (LinearLayout) headerView.findViewById(R.id.browse_content);

        filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleItemClick(position);
            }
        });

        filesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Converts the list position to an adapter index; the header gives -1 and is
                // ignored, so pressing it never starts multi-select.
                int i = position - filesList.getHeaderViewsCount();
                if (!inSubdirectory)
                {
                    if (i >= 0)
                    {
                        inMultiSelect = true;
                        // The pressed row is selected at once through the multi-select branch of
                        // handleItemClick.
                        handleItemClick(position);
                    }
                }
                // Always consumes the press, even when ignored, so a long press never also fires a
                // normal click.
                return true;
            }
        });

        filesList.setAdapter(adapter);
    }

    /**
     * A null path returns to the top level and shows the browse header again; any other path
     * counts as a subdirectory.
     */
    public final void changeDirectory(String path)
    {
        inSubdirectory = (path != null);
        browseContent.setVisibility(inSubdirectory ? View.GONE : View.VISIBLE);
        adapter.loadFiltered(path);
    }

    public final boolean isMultiSelect()
    {
        return inMultiSelect;
    }

    public final void clearSelection()
    {
        inMultiSelect = false;
        adapter.clearSelection();
    }

    /**
     * Does nothing when no file is selected, leaving the activity open.
     */
    public final void finishWithSelection()
    {
        ArrayList<Uri> files = adapter.getSelectedUris();
        if (!files.isEmpty())
            approveFiles(files);
    }

    private void handleItemClick(int position)
    {
        int i = position - filesList.getHeaderViewsCount();

        if (inMultiSelect)
        {
            adapter.toggleSelection(i);

            ((SelectFileActivity)getActivity()).updateToolbarMultiSelect(adapter.getSelectedCount());
        }
        else
        {
            // Checks the raw position, not the adapter index, because the header occupies position
            // 0.
            if (position ==0)
            {
                // The header row opens the system document picker
                Intent intent = new Intent();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, ChatFileMessage.getMimeTypes());
                }
                else
                {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                }

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Multiple selection is requested only where the extra exists; onActivityResult
                // reads the resulting ClipData on the same API levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // The request code must match the check in onActivityResult.
                startActivityForResult(intent, 108);
            }
            else
            {
                FileListAdapter.FileItem item = (FileListAdapter.FileItem) adapter
                        .getItem(i);

                // A null item is ignored; otherwise the single file goes straight to approval as a
                // file URI.
                if (item != null)
                {
                    ArrayList<Uri> files = new ArrayList<>();
                    files.add(Uri.fromFile(new File(item.path)));
                    approveFiles(files);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or unrelated results skip straight to the superclass call.
        if (requestCode == 108
                && resultCode == Activity.RESULT_OK)
        {
            ContentResolver contentResolver = KandyApplication.getInstance()
                    .getAppContext().getContentResolver();

            ArrayList<Uri> files = new ArrayList<Uri>();

            // Multiple picks arrive in ClipData; a single pick may arrive only through getData,
            // which the else branch reads. Entries without a URI are skipped.
            ClipData clipData = data.getClipData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && clipData != null)
            {
                for (int i = 0; i < clipData.getItemCount(); i++)
                {
                    final ClipData.Item item = clipData.getItemAt(i);
                    final Uri uri = item.getUri();

                    if (uri != null)
                    {
                        // Keeps read access to the URI across restarts, which ACTION_OPEN_DOCUMENT
                        // with the persistable flag allows on KitKat and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            contentResolver.takePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        files.add(uri);
                    }
                }
            }
            else
            {
                final Uri uri = data.getData();
                if (uri != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        contentResolver.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    files.add(uri);
                }
            }

            if (!files.isEmpty())
                approveFiles(files);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a runnable to the send dialog; when it runs, it returns the list in EXTRA_STREAM with
     * RESULT_OK and finishes the host activity.
     */
    private void approveFiles(final ArrayList<Uri> files) {
        RichMessageHelper.showFileSendDialog(files, new Runnable() {
            @Override
            public void run() {
                LogManager.logger.debug("SelectFileActivity:onFilesApproved:");
                Intent mIntent = new Intent();
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                getActivity().setResult(Activity.RESULT_OK, mIntent);
                getActivity().finish();
            }
        });
    }
}
