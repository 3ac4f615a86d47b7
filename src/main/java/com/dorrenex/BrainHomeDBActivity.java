/*
 * Lets the user pick one brain-home database from a server-provided list, makes sure a current
 * copy of that database file is on external storage, and returns its file name to the calling
 * activity. On start it downloads an integration text file whose first line is a version, second
 * line a count, and remaining lines the names shown in the list. Clicking a row downloads that
 * database's version file; the version task's onPostExecute compares the server version with the
 * one saved in SharedPreferences and either starts the database download task or finishes at once.
 * The tasks share path, m_readStrVer and m_nSelected through the activity, so each step relies on
 * fields set by the step before it.
 */
package com.dorrenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BrainHomeDBActivity extends Activity{

    /**
     * Rows shown in the list; the integration task appends one per name line after the first two
     * lines, then notifies the adapter.
     */
    ArrayList<BrainHomeData> homeDataList;
    private BrainHomeAdapter brainHomeAdapter;
    /**
     * One dialog shared by the tasks; only DownLoadDBFileTask configures, shows and dismisses it.
     */
    private ProgressDialog mProgressBar;
    /**
     * Preferences file "DownloadVersion" holding, per database number, the installed version under
     * version_NNNN and flags under completed_NNNN and Ver_NNNN.
     */
    private SharedPreferences prefVersion;
    /**
     * External storage root, reassigned by every download task and by dbCheckInDevice; the
     * post-execute steps rebuild file paths from it, so it must already have been set by the
     * matching doInBackground.
     */
    private File path;
    private File outputFile;

    /**
     * Latest server version text: first set from the integration file's first line, then
     * overwritten by the selected version file's first line, and saved to preferences only after a
     * database download succeeds.
     */
    String m_readStrVer = "";
    /**
     * Database number chosen in the list; every file name and preference key is built from it with
     * %04d, so 7 becomes "0007".
     */
    private int m_nSelected;
    /**
     * Returned when no version has been saved for a number, so a first run compares the server
     * version against this text instead of an empty string.
     */
    final String m_finalstrInitVersion  = "180000000";

    // 서버 다운로드 Url 주소
    final String  m_strDBServerAddr = "https://downloads.example/mbt_file/brain_home/";
    // 버전파일
    final String  m_strVersionFileName = m_strDBServerAddr + "brainhome_%04d/version_%04d.txt";

    // DB 파일명
    final String  m_strDBDownFileName        = "MBT-200DBFile_brainhome_friendy_korea";
    /**
     * Base of both the local and the server database file names; "_%04d.mbt" is appended, so 3
     * gives BTMemDBFile_TABLE_brainhome_korea_0003.mbt.
     */
    final String  m_strDBDownFileNameLocal  = "BTMemDBFile_TABLE_brainhome_korea";

    private int mnDownState = 0;
    /**
     * Count read from the second line of the integration file; it is stored and logged but does
     * not limit how many rows are added.
     */
    private int m_nDBNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.db_list_main);

        prefVersion = getSharedPreferences("DownloadVersion", MODE_PRIVATE);

        // The task's onPostExecute runs on the main thread only after onCreate returns, so the
        // list and adapter created below already exist when it adds rows.
        new DownLoadIntegrationFileVerTask(BrainHomeDBActivity.this).execute(m_strDBServerAddr + "integration.txt");

        homeDataList = new ArrayList<>();
        brainHomeAdapter = new BrainHomeAdapter(BrainHomeDBActivity.this, homeDataList);
        ListView listView = findViewById(R.id.db_list_view);
        listView.setAdapter(brainHomeAdapter);
        // Created here but styled only when a database download starts.
        mProgressBar = new ProgressDialog(BrainHomeDBActivity.this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("test0226", "onItemClick: " + brainHomeAdapter.getItem(position));
                mnDownState = 1;
                // The tasks read m_nSelected when they run rather than capturing it, so a second
                // click before the first chain finishes changes the names the earlier tasks use.
                m_nSelected = (Integer) brainHomeAdapter.getItem(position + 1);
                // 버전파일 다운로드 태스크를 실행
                String verUrl = String.format(m_strVersionFileName, m_nSelected, m_nSelected);
                // Starts the chain: version file download, then the decision in its onPostExecute,
                // then possibly the database download.
                new DownLoadFileVerTask(BrainHomeDBActivity.this).execute(verUrl);
                Log.d("test030303", "버전파일명: " + verUrl);
            }
        });
    }

    public void InitializeData() {
        homeDataList = new ArrayList<>();
        homeDataList.add(new BrainHomeData(R.drawable.db_image, "브레인 뇌듬듬 홈 DB 1"));
        homeDataList.add(new BrainHomeData(R.drawable.db_image, "브레인 뇌듬듬 홈 DB 2"));
    }

    /**
     * Checks for the database file directly under the external storage root, the same place
     * DownLoadDBFileTask writes it; it also resets the shared path field.
     */
    private boolean dbCheckInDevice() {
        boolean flag = false;
        path = Environment.getExternalStorageDirectory();

        String strDBLocalName =  String.format("%s_%04d.mbt", m_strDBDownFileNameLocal, m_nSelected);
        File f = new File(path + "/" + strDBLocalName);
        Log.d("test030303", "dbCheckInDevice: " + path + "/" + strDBLocalName);
        flag = f.exists();
        Log.d("test030303", "DB exsits?: " + flag);

        return flag;
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, the service is disconnected if present, this and
        // MainActivity are finished, and the process is killed, so the whole app ends rather than
        // returning to a previous screen.
        super.onBackPressed();

        MyApplication myApp = (MyApplication)getApplicationContext();
        if(myApp.mService != null)
        {
            myApp.mService.disconnect();
        }
        finish();
        ((MainActivity)MainActivity.mContext).finish();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**************************************************************************************************************
                     DB 파일 다운로드(개별)
     **************************************************************************************************************/
    private class DownLoadDBFileTask extends AsyncTask<String, String, Boolean> {
        private Context context;

        public DownLoadDBFileTask(Context context) {
            this.context = context;
        }

        /**
         * Horizontal 0 to 100 bar that cannot be cancelled, so the user waits until onPostExecute
         * dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(100);

            mProgressBar.setMessage("브레인홈 DB 파일을 다운받는 중 입니다.");
            mProgressBar.setCancelable(false);
            mProgressBar.show();
        }

        /**
         * Streams the URL into the local database file and returns true only when the bytes
         * received equal the reported length. Example: length 2048 but an exception after 1024
         * bytes gives 1024 != 2048, so false; no length (-1) and a full read sets fileSize to
         * total, so true; an exception before connecting leaves total 0 and fileSize -1, so false.
         */
        protected Boolean doInBackground(final String... args) {
            boolean flagResult = true;

            // mkdir creates only this one folder level, inside the storage root.
            File folder = new File(Environment.getExternalStorageDirectory(), "BrainHome");
            if(!folder.exists()){
                folder.mkdir(); //폴더 생성합니다.
            }

            InputStream input = null;
            OutputStream output = null;
            long total = 0;
            long fileSize = -1;

            try {
                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength gives -1 when the server sends no length, which disables the
                // progress calculation below.
                fileSize = connection.getContentLength();
                Log.d("test030304", "DB파일 크기: " + fileSize); /// DB파일 크기

                input = new BufferedInputStream(url.openStream(), 8192);

                //외부 저장소 다운로드 경로
                path = Environment.getExternalStorageDirectory();

                String strDBName =  String.format("%s_%04d.mbt", m_strDBDownFileNameLocal, m_nSelected);
                // Written at the storage root, matching the path dbCheckInDevice checks.
                outputFile = new File(path, strDBName);
                Log.d("test030303", "버전파일 로컬저장 경로: " + outputFile);

                // FileOutputStream truncates an existing file, so a re-download replaces the older
                // copy rather than appending to it.
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];
                int count = 0;
                int oldProgress = -1;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                    }
                    total += count;

                    // progRess 값을 계산하는 부분
                    if(fileSize > 0)
                    {
                        // Only reached when the length is known; 512 of 2048 bytes gives 25.0,
                        // then 25.
                        float per = ((float)total/fileSize)*100;
                        Log.d("vtest34345", "파일을 다운받는 중 입니다..");
                        int progress = (int)per;
                        // Publishing only when the whole percentage changes keeps UI updates to at
                        // most about one per percent.
                        if (progress != oldProgress)
                        {
                            publishProgress("" + progress);
                            oldProgress = progress;
                        }
                    }

                    output.write(data, 0, count);
                }

                // 서버가 파일 크기를 보내지 않으면(-1) 끝까지 받은 크기를 파일 크기로 사용
                if (fileSize < 0)
                    fileSize = total;

                // The streams are closed again in finally; a second close on these streams has no
                // effect.
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error: ", e.getMessage());
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
            }

            // Any shortfall, including a read that ended early through an exception, makes the
            // task report failure.
            if (total != fileSize)
            {
                flagResult = false;
            }

            return flagResult;
        }


        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread; the percentage arrives as the string built in doInBackground.
            mProgressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            mProgressBar.dismiss();

            Log.d("test030304", "DB 다운완료: " + completed);
            if (completed)
            {
                //다운로드한 DB 버전,사이즈 저장
                SharedPreferences.Editor editor = prefVersion.edit();
                // m_readStrVer here holds the version file's first line, so the next check of the
                // same server version finds the two equal and skips the download.
                editor.putString(String.format("version_%04d", m_nSelected), m_readStrVer).commit();
                editor.putBoolean(String.format("completed_%04d", m_nSelected), false).commit();

                String strDBLocalName =  String.format("%s_%04d.mbt", m_strDBDownFileNameLocal, m_nSelected);

                Intent intent = new Intent();
                intent.putExtra("DB_FILE_NAME", strDBLocalName);
                // The caller receives only the file name under DB_FILE_NAME; it must locate the
                // file at the storage root itself.
                setResult(RESULT_OK, intent);

                finish();
            }
        }
    }

    /**************************************************************************************************************
              버전(개별) 파일을 다운로드
     **************************************************************************************************************/
    private class DownLoadFileVerTask extends AsyncTask<String, Long, Boolean> {
        private Context context;

        public DownLoadFileVerTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same download and length check as the database task, but without progress, writing the
         * version file for the selected number.
         */
        protected Boolean doInBackground(final String... args) {
            boolean flagResult = true;

            File folder = new File(Environment.getExternalStorageDirectory(), "BrainHome");
            if(!folder.exists()){
                folder.mkdir(); //폴더 생성합니다.
            }

            InputStream input = null;
            OutputStream output = null;
            long total = 0;
            long fileSize = -1;

            try {
                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileSize = connection.getContentLength();
                Log.d("test030303", "버전파일 크기: " + fileSize);

                input = new BufferedInputStream(url.openStream(), 8192);

                //외부 저장소 다운로드 경로
                path = Environment.getExternalStorageDirectory();
                // Relative path inside the BrainHome folder created above, so the folder must
                // exist before the stream is opened.
                String strVerFileName = String.format("BrainHome/BrainHomeVer_%04d.txt", m_nSelected);
                outputFile = new File(path, strVerFileName);

                Log.d("test030303", "버전파일 로컬저장 경로: " + outputFile);
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                    }
                    total += count;
                    output.write(data, 0, count);
                }

                // 서버가 파일 크기를 보내지 않으면(-1) 끝까지 받은 크기를 파일 크기로 사용
                if (fileSize < 0)
                    fileSize = total;

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error: ", e.getMessage());
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
            }

            // A short or failed download yields false, and onPostExecute then does nothing,
            // leaving the user on the list.
            if (total != fileSize)
            {
                flagResult = false;
            }

            return flagResult;
        }

        /**
         * Decides whether to download: missing database file, a stored false Ver_NNNN flag, or a
         * version differing from the saved one each start DownLoadDBFileTask; otherwise the
         * existing file name is returned at once.
         */
        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            Log.d("test030303", "버전파일 " + m_nSelected + " === completed result: " + completed);

            // 다운받은 버전 파일의 버전,사이즈와 데비이스에 저장된 버전,사이즈를 비교
            if (completed)
            {
                // Falls back to m_finalstrInitVersion when this number has never been downloaded,
                // which makes the comparison below differ on a first run unless the server sends
                // that same text.
                String readstrVer = prefVersion.getString(String.format("version_%04d", m_nSelected), m_finalstrInitVersion);
                // Read only for logging; it does not affect the decision.
                Boolean readinfoCompleted = prefVersion.getBoolean(String.format( "completed_%04d", m_nSelected), false);

                Log.d("test030303", "DB 버전: " + readstrVer);
                Log.d("test030303", "DB 사이즈 체크: " + readinfoCompleted);

                String strBuffer = null;

                try {
                    // Rebuilt from path, which doInBackground set to the storage root before this
                    // runs.
                    BufferedReader br = new BufferedReader(new FileReader(path + "/" + String.format("BrainHome/BrainHomeVer_%04d.txt", m_nSelected)));

                    // Only the first line is used; an empty file leaves m_readStrVer holding the
                    // integration file's version.
                    if ((strBuffer = br.readLine()) != null)
                    {
                        //내부저장소에서 읽어온 버전 저장
                        m_readStrVer = strBuffer;
                        Log.d("test030303", "m_readStrVer: " + m_readStrVer);
                    }
                    br.close();

                    // 1. DB 존재하지 유무를 체크(없으면 DB 서버에서 다운로드)
                    if (dbCheckInDevice() == false)
                    {
                        Log.d("test030303", "DB 없음");
                        // 서버 다운로드 Url 주소
                        String strDownLoad = String.format("%sbrainhome_%04d/%s_%04d.mbt", m_strDBServerAddr, m_nSelected, m_strDBDownFileNameLocal, m_nSelected);
                        Log.d("test030303", "서버 DB 경로: " + strDownLoad);
                        // DB다운로드 태스트를 실행
                        new DownLoadDBFileTask(BrainHomeDBActivity.this).execute(strDownLoad);
                    }
                    else // DB 파일이 정상적으로 다운로드 된 경우
                    {
                        // Defaults to true when the key is absent, so this re-download branch runs
                        // only if a false value was stored under Ver_NNNN.
                        Boolean flagDBSize = prefVersion.getBoolean(String.format( "Ver_%04d", m_nSelected), true);
                        // 2. 임시방편 DB사이즈를 체크(체크하여 다른 경우 다시 다운로드)
                        if (flagDBSize == false)
                        {
                            Log.d("test030303", "DB사이즈가 다름 다시 다운");

                            String strDownLoad = String.format("%sbrainhome_%04d/%s_%04d.mbt", m_strDBServerAddr, m_nSelected, m_strDBDownFileNameLocal, m_nSelected);
                            new DownLoadDBFileTask(BrainHomeDBActivity.this).execute(strDownLoad);
                        }
                        else // 정상적인 DB가 존재하는 경우
                        {
                            //버전파일의 버전이 다른 경우(새로운 버전이 존재하는 경우)
                            if(m_readStrVer.compareToIgnoreCase(readstrVer) != 0)
                            {
                                Log.d("test030303", "새로운 버전있음");

                                String strDownLoad = String.format("%sbrainhome_%04d/%s_%04d.mbt", m_strDBServerAddr, m_nSelected, m_strDBDownFileNameLocal, m_nSelected);
                                new DownLoadDBFileTask(BrainHomeDBActivity.this).execute(strDownLoad);
                            }
                            else // DB가 있고 버전이 같은 경우 (DB파일명 전송)
                            {
                                Log.d("test030303", "DB 실행");

                                // Same name format that DownLoadDBFileTask returns, so the caller
                                // sees one result form on either path.
                                String strDBLocalName =  String.format("%s_%04d.mbt", m_strDBDownFileNameLocal, m_nSelected);

                                Intent intent = new Intent();
                                intent.putExtra("DB_FILE_NAME", strDBLocalName);
                                setResult(RESULT_OK, intent);
                                Log.d("test030303", "DB 이름: " + strDBLocalName);

                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**************************************************************************************************************
              통합 버전 파일을 다운로드
     **************************************************************************************************************/
    private class DownLoadIntegrationFileVerTask extends AsyncTask<String, Long, Boolean> {
        private Context context;

        public DownLoadIntegrationFileVerTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Unlike the other tasks the flag starts false and turns true only on a length match,
         * which gives the same outcome for the same inputs.
         */
        protected Boolean doInBackground(final String... args) {
            boolean flagResult = false;

            File folder = new File(Environment.getExternalStorageDirectory(), "BrainHome");
            if (!folder.exists()) {
                folder.mkdir(); //폴더 생성합니다.
            }

            InputStream input = null;
            OutputStream output = null;
            long total = 0;
            long fileSize = -1;

            try {
                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileSize = connection.getContentLength();
                Log.d("test0226", "fileSize: " + fileSize);

                input = new BufferedInputStream(url.openStream(), 8192);

                //외부 저장소 다운로드 경로
                path = Environment.getExternalStorageDirectory();
                // Overwritten on each launch, since the activity starts this task from onCreate
                // every time.
                String strIntegrationFileName = "BrainHome/BrainHome_All.txt";
                outputFile = new File(path, strIntegrationFileName);
                Log.d("test030301", "path: " + outputFile);
                output = new FileOutputStream(outputFile);
                byte data[] = new byte[1024];
                int count = 0;

                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                    }
                    total += count;
                    output.write(data, 0, count);
                }

                // 서버가 파일 크기를 보내지 않으면(-1) 끝까지 받은 크기를 파일 크기로 사용
                if (fileSize < 0)
                    fileSize = total;

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error: ", e.getMessage());
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
            }

            if (total == fileSize)
            {
                flagResult = true;
            }

            return flagResult;
        }

         protected void onProgressUpdate(Long... progress) {
             int percentage = (int)(progress[1] * 100 / progress[0]);
             mProgressBar.setProgress(percentage);
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            // Runs on the main thread, so it can change the adapter's list and refresh the
            // ListView directly.
            Log.d("test030204", "completed size: " + completed);

            if (completed)
            {
                String strBuffer = null;

                try {
                    BufferedReader br = new BufferedReader(new FileReader(path + "/BrainHome/BrainHome_All.txt"));

                    /////////////     브레인 홈 DB 버전
                    if ((strBuffer = br.readLine()) != null)
                    {
                        // Version text from the first line; a later version file replaces it
                        // before any comparison.
                        m_readStrVer = strBuffer;
                        Log.d("test202013", "m_readStrVer: " + m_readStrVer);
                    }

                    // DB 개수 가져오기
                    if ((strBuffer = br.readLine()) != null)
                    {
                        // A non-numeric second line throws NumberFormatException, which jumps to
                        // the catch, so none of the name lines are added.
                        m_nDBNumber = Integer.parseInt(strBuffer);
                        Log.d("test202013", "DB 개수: " + m_nDBNumber);
                    }

                    // 나머지 줄은 목록에 표시할 DB 이름
                    while((strBuffer = br.readLine()) != null)
                    {
                        // Every remaining line, blank ones included, becomes one row with the same
                        // image.
                        homeDataList.add(new BrainHomeData(R.drawable.db_image, strBuffer));
                    }
                    br.close();

                    // Needed because rows were added to the list the adapter already holds;
                    // without it the ListView keeps showing the old contents.
                    brainHomeAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
