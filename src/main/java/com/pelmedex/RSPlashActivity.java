/*
 * Runs the launch screen: it gets the app's main.obb asset into the OBB directory, obtains runtime
 * permissions and shows a splash ad, then starts UnityPlayerNativeActivity. onCreate starts the
 * OBB check, which either finishes at once or runs ExtractTask in the background, and also starts
 * the permission flow. That flow shows a privacy and permission notice on the first launch and
 * requests permissions directly on later launches, then calls showSplash. The two paths meet in
 * jumpToMain through resourcesReady and canJumpImmediately, and whichever side finishes second
 * makes the single launch of the main activity.
 */
package com.pelmedex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarito.littlebuilders.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RSPlashActivity extends Activity {
    private String tag = "RSplashActivity";
    private FrameLayout rootLayout = null;
    private ViewGroup splashView = null;
    private RelativeLayout adContainer = null;
    private LinearLayout permissionLayout = null;
    private TextView titleView = null;
    /**
     * Set only when the OBB file is confirmed or extracted; it is one of the two conditions
     * jumpToMain needs.
     */
    private boolean resourcesReady = false;
    /**
     * Guards showSplash so the ad is requested at most once, even if permission results arrive
     * again.
     */
    private boolean splashAdShown = false;
    /**
     * Stops a second start of the main activity once jumpToMain has launched it.
     */
    private boolean jumpedToMain = false;
    /**
     * Points at the same ta_splashcontent1 view that showPrivacyContent later fills with the
     * clickable notice, so showSplash has to restore the loading text.
     */
    TextView statusText = null;

    /**
     * Opens the privacy page for the PRODUCT meta-data name in WebActivity; it is reached through
     * a Clickable span in the first-run notice.
     */
    View.OnClickListener privacyClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RSPlashActivity.this, WebActivity.class);
            intent.putExtra("url", "http://product.vendor.example/privacy/"+getProductName(RSPlashActivity.this)+".html");
            RSPlashActivity.this.startActivity(intent);
        }
    };

    View.OnClickListener userAgreementClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RSPlashActivity.this, WebActivity.class);
            intent.putExtra("url", "http://product.vendor.example/user/"+getProductName(RSPlashActivity.this)+".html");
            RSPlashActivity.this.startActivity(intent);
        }
    };
    /**
     * A failure, a dismissal and a click each count as the ad being over and release the ad side
     * of the jump; a shown ad changes nothing.
     */
    AdInstanceImpl.AdCallback adCallback = new AdInstanceImpl.AdCallback() {
        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdFailed() {
            onAdFinished();
        }

        @Override
        public void onAdDismissed() {
            onAdFinished();
        }

        @Override
        public void onAdClicked() {
            onAdFinished();
        }
    };
    /**
     * Set by onAdFinished; together with resourcesReady it decides whether jumpToMain launches the
     * main activity or only hides the ad container.
     */
    public boolean canJumpImmediately = false;


    /**
     * Resolves a view id by resource name at run time, giving 0 when the package has no id of that
     * name.
     */
    private int getIdByName(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /**
     * Hides the permission notice and starts the splash ad once; if the ad cannot be shown, the ad
     * side counts as finished at once, so the launch still happens when resources are ready.
     */
    private void showSplash() {

        permissionLayout.setVisibility(View.INVISIBLE);
        if(splashAdShown==false) {
            statusText.setText("正在进行资源加载……");
            if(!AdInstanceImpl.showSplashAd(this, adContainer, adCallback))
            {
                this.onAdFinished();
            }
            splashAdShown=true;
        }
    }

    /**
     * 是否已同意所有必需权限（位置权限被拒绝时忽略）
     */
    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        // Arrays of different lengths cannot be paired by index, so they are treated as granted.
        if(permissions.length != grantResults.length){
            return true;
        }

        // index walks permissions in step with grantResults; a denied fine-location result is
        // skipped and any other denial returns false. For example, storage granted plus location
        // denied gives true.
        int index = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])){
                    // 位置权限允许忽略不同意
                }else{
                    return false;
                }
            }
            index++;
        }
        return true;
    }

    /**
     * Built by requestRequiredPermissions and read again by the notice's OK button, so it must be
     * filled before showPrivacyContent runs.
     */
    List<String> pendingPermissions = null;
    /**
     * Collects which of the three permissions are not yet granted; if none is missing the splash
     * starts at once, otherwise the request goes out directly or after the first-run notice.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRequiredPermissions() {
        pendingPermissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        if (pendingPermissions.size() == 0) {
            showSplash();
        } else {

            AdInstanceImpl.getAdConfig(this);
            SharedPreferences sharedPref=this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
            // The first-run flag defaults to true and is cleared before the user answers, so the
            // notice appears only on the first launch with missing permissions, even if the user
            // then exits.
            boolean first = sharedPref.getBoolean("rs_first", true);
            SharedPreferences.Editor editor= sharedPref.edit();
            editor.putBoolean("rs_first", false).commit();
            if(!first) {
                String[] prArray = new String[pendingPermissions.size()];
                pendingPermissions.toArray(prArray);
                // Request code 1024 is the only one onRequestPermissionsResult treats as its own.
                requestPermissions(prArray, 1024);
            }
            else{
                showPrivacyContent();
            }
        }
    }

    /**
     * Makes sure main.<versionCode>.<package>.obb exists in the OBB dir, for example
     * main.12.com.pelmedex.obb. Returns true if it is already present, reused or written, and
     * false on any error.
     */
    private static boolean extractObb(Context context){
        String packageName = context.getPackageName();
        InputStream ins = null;
        FileOutputStream fos = null;
        boolean hasExtracting = false;
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        File obbFile = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
            // The target name includes versionCode, so each app version needs its own file; a
            // failed package lookup returns false.
            obbFile= new File(context.getObbDir(),"main."+info.versionCode+"."+packageName+".obb");
        }catch (Exception ex){
            return false;
        }
        try{
            ins = context.getAssets().open("main.obb");
            // available() on the asset stream is taken as the asset size and used in every size
            // comparison below.
            int length = ins.available();
            // A file of equal size counts as already extracted; a file of any other size is
            // deleted and rebuilt.
            if(obbFile!=null&&obbFile.exists()){
                if(obbFile.length() == length){
                    return true;
                }
                obbFile.delete();
            }
            // Leftover files in the OBB directory are reused by size: the first file whose length
            // matches is renamed to the target, every other file is deleted, and copying is
            // skipped.
            File[] oldFiles=context.getObbDir().listFiles();
            if(oldFiles.length>0){
                boolean renamed=false;
                for(int i=0;i<oldFiles.length;i++){
                    if(!renamed && oldFiles[i].length() == length){
                        oldFiles[i].renameTo(obbFile);
                        renamed=true;
                    }
                    if(oldFiles[i].exists())
                        oldFiles[i].delete();
                }
                if(renamed){
                    return true;
                }
            }
            // Copies in 1024-byte chunks; hasExtracting becomes true only after the whole stream
            // is written.
            fos = new FileOutputStream(obbFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            hasExtracting = true;
        }catch(Exception ex){
            // A partial file is removed on failure, so a later size check cannot mistake it for a
            // complete one.
            if(obbFile!=null&&obbFile.exists())
                obbFile.delete();
        }
        finally {
            try{
                if(ins!=null)
                    ins.close();
                if(fos!=null)
                    fos.close();
            }catch (Exception ex2){

            }
        }
        return hasExtracting;
    }

    /**
     * Runs extractObb off the UI thread; as an inner class, its onPostExecute reports back to this
     * activity on the UI thread.
     */
    public class ExtractTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            Log.i("AdInstanceImpl","ExtractTask begin");
            return RSPlashActivity.extractObb(contexts[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.i("AdInstanceImpl","ExtractTask onPostExecute");
            RSPlashActivity.this.onExtractResult(aBoolean);
        }
    }

    /**
     * On failure only the storage message is shown and resourcesReady stays false, so jumpToMain
     * never launches.
     */
    private void onExtractResult(boolean result){
        if (result == false) {
            Toast.makeText(this, "存储空间不够", Toast.LENGTH_LONG).show();
            statusText.setText("存储空间不足，启动失败，请确保有足够内存空间");
        } else {
            resourcesReady=true;
            jumpToMain();
        }

    }

    ExtractTask extractTask=null;
    /**
     * Fills the permission layout with the first-run notice: a title built from the activity
     * title, the policy sentence with two tappable spans, an HTML body with bold permission names,
     * and OK and exit buttons.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPrivacyContent(){
        permissionLayout.setVisibility(View.VISIBLE);
        TextView contentView=findViewById(this.getIdByName("ta_splashtitle"));
        contentView.setText("感谢您使用"+ getTitle()+"APP");
        contentView=findViewById(this.getIdByName("ta_splashcontent1"));

        SpannableString spanBuilder=new SpannableString("我们依据最新的监管要求更新了本应用的《隐私政策》和《用户协议》，请确认您进入应用前已阅读并同意其中的内容。");

        // The offsets are character indices in the sentence above: 18 to 24 covers the bracketed
        // privacy policy title and 25 to 31 the bracketed user agreement title, with index 24, the
        // joining character, left plain. Editing the text means moving these numbers.
        spanBuilder.setSpan(new Clickable(privacyClickListener), 18, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new Clickable(userAgreementClickListener), 25, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentView.setText(spanBuilder);
        // Without LinkMovementMethod, taps on the spans would not reach Clickable.onClick.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        contentView=findViewById(this.getIdByName("ta_splashcontent2"));
        String bodyStr=this.getTitle().toString()+"需要您授权一下权限来保证正常使用：";
        bodyStr+="<strong><b>存储空间</b></strong>";
        bodyStr+="权限，方便保存游戏的资源配置；部分手机会需要获取";
        bodyStr+="<strong><b>设备信息</b></strong>";
        bodyStr+="权限以及";
        bodyStr+="<strong><b>位置信息</b></strong>";
        bodyStr+="权限，用于为您推荐合适的内容";
        contentView.setText(Html.fromHtml(bodyStr));

        Button okBtn=findViewById(this.getIdByName("ta_splashok"));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] prArray=new String[pendingPermissions.size()];
                pendingPermissions.toArray(prArray);
                requestPermissions(prArray, 1024);
            }
        });
        TextView cancelBtn=findViewById(this.getIdByName("ta_splashexit"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exiting closes the launch screen without requesting any permission.
                finish();
            }
        });
    }


    /**
     * Marks the ad side as done; the launch still waits for resourcesReady.
     */
    private void onAdFinished(){
        canJumpImmediately = true;
        jumpToMain();
    }


    private void jumpToMain(){
        new Exception().printStackTrace();
        Log.e("AdInstanceImpl","   canJump:"+canJumpImmediately);
        // Launches only when both sides are done and no launch has happened yet; finish removes
        // this screen from the back stack.
        if(!jumpedToMain&&resourcesReady&&canJumpImmediately) {

            Intent intent = new Intent(RSPlashActivity.this, UnityPlayerNativeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RSPlashActivity.this.startActivity(intent);
            RSPlashActivity.this.finish();
            Log.e("AdInstanceImpl", "final jump:");
            jumpedToMain = true;
        }
        else if(canJumpImmediately){
            adContainer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A matching file size marks resources ready at once; otherwise the background copy starts. A
     * failed lookup leaves versionCode or the asset length at 0, which changes the name and size
     * compared.
     */
    private void checkObbFile() {
        String packageName = this.getPackageName();
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }catch (Exception ex){}
        File dir = Environment.getExternalStorageDirectory();
        File obbFile= new File(this.getObbDir(),"main."+versionCode+"."+packageName+".obb");
        int assetsObbLength = 0;
        InputStream ins = null;
        try {
            ins = this.getAssets().open("main.obb");
            assetsObbLength = ins.available();
            ins.close();
        } catch (IOException e) {
        }
        if (obbFile.exists() && obbFile.length() == assetsObbLength) {
            onExtractResult(true);
        } else {
            startExtract();
        }
    }

    private void startExtract() {
        // At most one ExtractTask is started per activity instance.
        if(extractTask == null) {
            extractTask = new ExtractTask();
            extractTask.execute(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashAdShown=false;
        Log.d("devlog", "RsPlashActivity onCreate");
        rootLayout=new FrameLayout(this);
        setContentView(rootLayout);
        // The ta_splash layout is inflated by name, and the ad container added after it covers the
        // whole root, so the ad draws over the splash.
        splashView = (ViewGroup) getLayoutInflater().inflate(this.getResources().getIdentifier("ta_splash", "layout", getPackageName()), null);
        rootLayout.addView(splashView);
        statusText = findViewById(this.getIdByName("ta_splashcontent1"));
        permissionLayout = findViewById(this.getIdByName("ta_splashpermission"));
        statusText.setText("正在进行资源加载……");
        rootLayout.setBackgroundColor(0xFF000102);
        adContainer = new RelativeLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(adContainer, layoutParams);

        // The OBB check runs before the permission flow, so the copy and the ad can overlap.
        checkObbFile();

        // Runtime permissions exist only from Android 6.0 (M); older versions go straight to the
        // splash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRequiredPermissions();
        } else {
            showSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so collection and request are
        // repeated.
        if(permissions.length==0){
            requestRequiredPermissions();
        }
        else if ((requestCode == 1024 && allPermissionsGranted(permissions, grantResults))) {
            showSplash();
        } else {
            // Any denial other than location opens this app's system settings page and closes the
            // launch screen.
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);

            finish();
        }
        return;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A span that forwards taps to a listener and draws in the link color without an underline.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;
        public Clickable(View.OnClickListener l) {
            mListener = l;
        }
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Reads the PRODUCT entry of the application meta-data; any failure, including absent
     * meta-data, is logged and gives null, which the URL builders append as the text "null".
     */
    public static String getProductName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
