/*
 * Opens a mail chooser with every regular file from the log directory attached. GoEmail takes the
 * sorted list from LogFileManager and builds a multi-send intent with a fixed recipient, a subject
 * and an HTML body. The body holds the device model and two OS version fields plus a prompt for
 * the user. Each file then becomes a content URI or a file URI, depending on the API level.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.log.Log;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class SendLog
{
	Context mContext;
	LogFileManager logFileManager=null ;

	public SendLog(Context context)
	{
		mContext = context;
		logFileManager = new LogFileManager();
	}

	public void GoEmail() 	{

		File[] logFiles = logFileManager.Getfilelist();

		ArrayList<Uri> uris = new ArrayList<Uri>();
		ArrayList<String> listFileName = new ArrayList<String>() ;
		String[] tos = {"support@company.example"};

		Log.d(getClass(), "GoEmail");
		
		Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
		it.setType("text/html");

		StringBuffer message =new StringBuffer();
		message.append("<b>");
		message.append("MODEL : ");
		message.append(Build.MODEL);
		message.append("</b>");
		message.append("<br>");
		message.append("<b>");
		message.append("API : ");
		message.append(Build.VERSION.SDK);
		message.append("</b>");
		message.append("<br>");
		message.append("<b>");
		message.append("SDK : ");
		message.append(Build.VERSION.RELEASE);
		message.append("</b>");
		message.append("<br>");
		message.append("<br>");
		message.append("오류 내용을 기입해주세요.(날짜,시각,증상 등)");
		message.append("<br>");
		
		it.putExtra(Intent.EXTRA_EMAIL, tos);
		it.putExtra(Intent.EXTRA_SUBJECT, "로그파일전송");

		// The fromHtml overload with flags exists only from API 24. Flag 0 is the legacy mode and
		// matches what the one-argument call does on older devices.
		if (Build.VERSION.SDK_INT >= 24) {
			it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message.toString(), 0));
		} else {
			it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message.toString()));
		}

		// i counts only the files actually added, so listFileName.get(i) always reads back the
		// path just added, even when directories are skipped.
		int i=0;
		for (File logFile : logFiles) {
			if(logFile.isFile()){

				listFileName.add(i,logFile.getParent()+"/"+logFile.getName());

				// From API 24 a file:// URI in an intent throws, so files are shared through
				// FileProvider. The authority must match the provider declared in the manifest, and
				// its paths must cover the log directory.
				if(Build.VERSION.SDK_INT >= 24) {
					File file = new File(listFileName.get(i));
					uris.add(FileProvider.getUriForFile(mContext, "com.teltatra.incheonjavataxi.provider", file));
				}else {
					uris.add(Uri.parse("file://" + listFileName.get(i)));
				}
				i++;
			}

		}

		it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		// Starting an activity without FLAG_ACTIVITY_NEW_TASK requires mContext to be an Activity;
		// the constructor's caller has to supply one.
		mContext.startActivity(Intent.createChooser(it, "이메일선택"));
		
	}
	
}
