package ixlalor.gcfw;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.AppHelper;
import app.editor.search.SearchController;
import app.overlay.AppUpdater;
import app.overlay.DialogHelper;
import app.overlay.SwipeDeleteAdapter;
import app.overlay.ToastOverlay;

import ixlalor.gcfw.editor.CodeLineNumbers;
import ixlalor.gcfw.editor.GsEditText;
import ixlalor.gcfw.script.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 启动页：脚本列表、脚本编辑器，以及悬浮窗、帮助和更新的菜单。
 */
public class MainActivity extends AppCompatActivity implements AppUpdater.UpdateCallback {
    public FileHelper fileHelper;
    public SwipeDeleteAdapter adapter;
    public GsEditText editor;
    public SearchController search;
    public AppUpdater updater;
    /** File name in gs/ of the script open in the editor, null while none is open. */
    public String editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A first run writes config.json and unpacks the bundled scripts.
        fileHelper = new FileHelper(this);
        try {
            fileHelper.loadConfig();
        } catch (IOException e) {
            showMessage(e.toString());
            fileHelper.loadDefaultConfig();
        }
        // The adapter works on config's own gsList, so its pin and the delete listener change
        // what saveConfig writes. Every change to the list ends in notifyDataSetChanged.
        adapter = new SwipeDeleteAdapter(this, fileHelper.getConfig().getGsList());
        adapter.setOnItemClickListener(v -> openScript(((TextView) v).getText().toString()));
        adapter.setOnDeleteListener(fileHelper::disableScriptAt);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                saveConfig();
            }
        });
        ((ListView) findViewById(R.id.gs_list)).setAdapter(adapter);

        editor = findViewById(R.id.gs_src);
        ((CodeLineNumbers) findViewById(R.id.gs_line_numbers)).attachTo(editor);
        search = new SearchController(this, editor, findViewById(R.id.gs_src_scroll));
        findViewById(R.id.ed_find).setOnClickListener(v -> search.showFindDialog());
        findViewById(R.id.ed_goto).setOnClickListener(v -> search.showGotoDialog());
        findViewById(R.id.ed_insert).setOnClickListener(search::showMenu);
        findViewById(R.id.ed_format).setOnClickListener(v -> search.formatScript());
        findViewById(R.id.ed_indent).setOnClickListener(v -> editor.indentSelection());
        findViewById(R.id.ed_outdent).setOnClickListener(v -> editor.unindentSelection());

        updater = new AppUpdater(this, new Handler(getMainLooper()), this);
        updater.requestUpdate(true);
    }

    public void saveConfig() {
        try {
            fileHelper.saveConfig();
        } catch (IOException e) {
            showMessage(e.toString());
        }
    }

    public void openScript(String name) {
        try {
            editor.setText(fileHelper.readScriptSource(name));
            editing = name;
            getSupportActionBar().setSubtitle(name);
        } catch (IOException e) {
            showMessage(e.toString());
        }
    }

    public void saveScript() {
        if (editing == null) {
            showMessage(getString(R.string.msg_no_editing_file));
            return;
        }
        try {
            fileHelper.writeScript(editing, editor.getText().toString());
            showMessage(getString(R.string.msg_saved));
        } catch (IOException e) {
            showMessage(e.toString());
        }
    }

    /** gs/<name>.gs starts with its #name line; an existing file is kept and only listed again. */
    public void addScript(String name) {
        name = name.trim();
        if (name.isEmpty()) {
            showMessage(getString(R.string.msg_file_name_empty));
            return;
        }
        String file = name + ".gs";
        try {
            if (!fileHelper.hasScript(file)) {
                fileHelper.writeScript(file, "#name " + name + "\n");
            }
        } catch (IOException e) {
            showMessage(e.toString());
            return;
        }
        fileHelper.enableScript(file);
        adapter.notifyDataSetChanged();
        openScript(file);
    }

    public void renameScript(String name) {
        name = name.trim();
        if (name.isEmpty()) {
            showMessage(getString(R.string.msg_file_name_empty));
            return;
        }
        String file = name + ".gs";
        File gsDir = new File(fileHelper.baseDir, "gs");
        if (fileHelper.hasScript(file) || !new File(gsDir, editing).renameTo(new File(gsDir, file))) {
            showMessage(getString(R.string.msg_rename_failed_exists));
            return;
        }
        fileHelper.renameScript(editing, file);
        adapter.notifyDataSetChanged();
        editing = file;
        getSupportActionBar().setSubtitle(file);
    }

    /** Offers the .gs files of gs/ that the list lacks: new ones and the ones taken off it. */
    public void showOpenDialog() {
        fileHelper.refreshScripts();
        adapter.notifyDataSetChanged();
        ArrayList<String> files = new ArrayList<>(fileHelper.newScripts);
        files.addAll(fileHelper.getConfig().getIgnoredGs());
        boolean[] checked = new boolean[files.size()];
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_open_title)
                .setMultiChoiceItems(files.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) fileHelper.enableScript(files.get(i));
                    }
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public void startFloating() {
        // Without the overlay permission the system's screen for it opens instead.
        if (!Settings.canDrawOverlays(this)) {
            showMessage(getString(R.string.msg_no_overlay_permission));
            AppHelper.startSettings(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
            return;
        }
        startForegroundService(new Intent(this, FloatingService.class));
    }

    public void showHelp(String section) {
        startActivity(new Intent(this, InstructionActivity.class).putExtra(InstructionActivity.SECTION_KEY, section));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gs_save -> saveScript();
            case R.id.gs_add -> DialogHelper.createInputDialog(this, 0, getString(R.string.dlg_add_new_title), null, this::addScript);
            case R.id.gs_open -> showOpenDialog();
            case R.id.gs_rename -> {
                if (editing == null) {
                    showMessage(getString(R.string.msg_no_editing_file));
                } else {
                    DialogHelper.createInputDialog(this, 0, getString(R.string.dlg_rename_title),
                            editing.substring(0, editing.length() - 3), this::renameScript);
                }
            }
            case R.id.menu_float_window -> startFloating();
            case R.id.menu_accessibility -> AppHelper.startSettings(this, Settings.ACTION_ACCESSIBILITY_SETTINGS, false);
            case R.id.menu_examples -> showHelp(InstructionActivity.SECTION_EXAMPLES);
            case R.id.menu_syntax -> showHelp(InstructionActivity.SECTION_SYNTAX);
            case R.id.menu_api -> showHelp(InstructionActivity.SECTION_API);
            case R.id.menu_running -> showHelp(InstructionActivity.SECTION_RUNNING);
            case R.id.menu_check_update -> updater.requestUpdate(false);
            default -> {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ToastOverlay.setActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ToastOverlay.clearActivity(this);
    }

    // AppUpdater.UpdateCallback

    @Override
    public void showMessage(CharSequence message) {
        ToastOverlay.showWithActivity(this, message);
    }

    /** The version last ignored in the update dialog; a silent check stays quiet for it. */
    @Override
    public String getLocalVersion() {
        return getPreferences(MODE_PRIVATE).getString("ignored_version", null);
    }

    /** The update dialog's ignore button hands over the fetched version text. */
    @Override
    public void openUrl(String url) {
        getPreferences(MODE_PRIVATE).edit().putString("ignored_version", url).apply();
    }

    @Override
    public void installPermissionDenied() {
        AppHelper.startSettings(this, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, true);
    }
}
