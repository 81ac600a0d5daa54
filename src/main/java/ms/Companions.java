/*
 * Launches companion apps named by a tile's tag, or explains how to get them, and swaps tile
 * images for the installed apps' icons. open and icons both rely on find, which maps a known tag
 * to a package and resolves its launch activity. When that fails, open shows a dialog: known tags
 * get a code to enter in Downloader, and any other tag gets a not-found message.
 */
package ms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Companions {
    public static void open(Activity activity, View tile){
        // A null tag becomes the string "null", which matches no name, so the not-found dialog is
        // shown.
        String tag=String.valueOf(tile.getTag());
        ResolveInfo app=find(activity,tag);
        if(app!=null){
            try{
                activity.startActivity(new Intent(Intent.ACTION_MAIN)
                    .setClassName(app.activityInfo.packageName,app.activityInfo.name));
            }catch(RuntimeException e){
                Toast.makeText(activity,"Unable to open this app.",Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The code stays null for unknown tags, which selects the not-found message below.
        String code=null;
        if("Mainstream Select".equals(tag)) code="5018305";
        else if("Mainstream Premiere".equals(tag)) code="2149053";
        else if("Mainstream Flix".equals(tag)) code="9112986";
        else if("Mainstream On Demand".equals(tag)) code="232661";
        else if("Random On Demand".equals(tag)){ code="1337422"; tag="Random On Demand Plus";}
        else if("Random On Demand Plus".equals(tag)) code="1337422";
        String message=code==null?"This app could not be found on your device.":
            "Open Downloader on your device and enter code "+code+" to install this app.";
        new AlertDialog.Builder(activity).setTitle(tag).setMessage(message)
            .setPositiveButton("OK",null).show();
    }
    public static void icons(Activity activity){
        String[] tiles=new String[]{"Mainstream Select","Mainstream Premiere","Mainstream On Demand","Mainstream Flix","Random On Demand"};
        for(String tag:tiles){
            View view=activity.getWindow().getDecorView().findViewWithTag(tag);
            if(!(view instanceof LinearLayout)) continue;
            // These two tiles keep the image from their layout even when the app is installed.
            if("Mainstream Flix".equals(tag)||"Random On Demand".equals(tag)) continue;
            ResolveInfo app=find(activity,tag);
            if(app==null) continue;
            // Assumes the tile's first child is an ImageView; any other view makes this cast
            // throw.
            ImageView image=(ImageView)((LinearLayout)view).getChildAt(0);
            image.setImageDrawable(app.loadIcon(activity.getPackageManager()));
        }
    }
    private static ResolveInfo find(Activity activity,String tag){
        String pkg;
        if("Mainstream Select".equals(tag)) pkg="com.mainstream.select";
        else if("Mainstream Premiere".equals(tag)) pkg="com.mainstream.premiere";
        else if("Mainstream On Demand".equals(tag)) pkg="flix.com.vision";
        else if("Mainstream Flix".equals(tag)) pkg="com.mainstreamflix.official";
        else if("Random On Demand".equals(tag)
            || "Random On Demand Plus".equals(tag)) pkg="com.haxapps.cinema3";
        else return null;
        final PackageManager pm=activity.getPackageManager();
        // The TV launcher intent is tried first, then the regular launcher intent; if neither
        // exists, the app counts as not installed.
        Intent launch=pm.getLeanbackLaunchIntentForPackage(pkg);
        if(launch==null && (launch=pm.getLaunchIntentForPackage(pkg))==null) return null;
        return pm.resolveActivity(launch,0);
    }
}
