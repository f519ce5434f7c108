// Stand-in for android.support.v4.app.ActivityCompat (Android Support Library), which no registry serves.
// Only the callback interface for permission results (the framework Activity already has that method).
package android.support.v4.app;

public class ActivityCompat
{
    public interface OnRequestPermissionsResultCallback
    {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
