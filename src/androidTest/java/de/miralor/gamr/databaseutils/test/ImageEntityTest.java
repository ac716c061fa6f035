/*
 * Checks how ImageEntity.deleteOnStorage removes files with a shared numeric prefix, running
 * against the app's private files directory. It first clears the directory by wrapping each
 * existing file in an entity named after it. It then creates five empty files, mixing bare numbers
 * with a _WxH suffix, and deletes two entities through the two-argument overload. Each step
 * asserts only a range on the file count, so up to two files left over from the cleanup are
 * tolerated.
 */
package de.miralor.gamr.databaseutils.test;

import android.content.Context;
import android.test.AndroidTestCase;

import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.utils.MyLog;

import java.io.File;
import java.io.IOException;

public class ImageEntityTest extends AndroidTestCase {

    private Context context;

    @Override
    public void setUp() throws java.lang.Exception {
        super.setUp();
    }

    @Override
    public void tearDown() throws java.lang.Exception {
        super.tearDown();
    }

    /**
     * Test to delete files in context.getFileDir()
     */
    public void testDeleteOnStorage() {
        this.context = getContext();
        //First: Delete all existent files
        File dir = new File(this.getContext().getFilesDir(), "");
        File[] files = dir.listFiles();
        // Each entity has only its file name set, so deletion is driven purely by that name.
        for (File file : files) {
            ImageEntity ie = new ImageEntity();
            ie.setFileName(file.getName());
            ie.deleteOnStorage(this.getContext());
        }

        //Check how many files there are now:
        assertTrue("There are additional files, but there shouldn't be any", dir.listFiles().length <= 2);


        try {
            //Now: add additional 5 files which have their default name
            //Add additional ImageEntity which start with same number and with and without width*height
            ImageEntity ieA = new ImageEntity();
            File fA = new File(this.context.getFilesDir(), "120");
            ieA.setFileName(fA.getName());
            fA.createNewFile();

            //This one should be deleted simultaneously
            ImageEntity ieB = new ImageEntity();
            File fB = new File(this.context.getFilesDir(), "120_33x66");
            ieB.setFileName(fB.getName());
            fB.createNewFile();

            //Add files starting from same 12 and 13:
            ImageEntity ieC = new ImageEntity();
            File fC = new File(this.context.getFilesDir(), "130");
            ieC.setFileName(fC.getName());
            fC.createNewFile();

            ImageEntity ieD = new ImageEntity();
            File fD = new File(this.context.getFilesDir(), "12_33x66");
            ieD.setFileName(fD.getName());
            fD.createNewFile();

            ImageEntity ieE = new ImageEntity();
            File fE = new File(this.context.getFilesDir(), "1200_33x66");
            ieE.setFileName(fE.getName());
            fE.createNewFile();

            files = dir.listFiles();

            // Five new files plus at most two survivors of the cleanup give the window of 5 to 7.
            assertTrue("There are more files than expected", files.length <= 7);
            assertTrue("There are less files than expected", files.length >= 5);


            //Test if only 130 is deleted:
            ieC.deleteOnStorage(this.context, true);
            // Deleting 130 should remove exactly one file, because no other created name starts
            // with 130, so both bounds drop by one to 4 to 6.
            files = dir.listFiles();
            assertTrue("There are more files than expected", files.length <= 6);
            assertTrue("There are less files than expected", files.length >= 4);

            // With the flag, deleting 120 should remove two files, 120 and 120_33x66, so the
            // window drops by two to 2 to 4. 12_33x66 and 1200_33x66 share leading digits but must
            // survive for the lower bound of 2 to hold when nothing was left over.
            ieA.deleteOnStorage(this.context, true);
            files = dir.listFiles();
            assertTrue("There are more files than expected", files.length <= 4);
            assertTrue("There are less files than expected", files.length >= 2);
        } catch (IOException e) {
            // A file-creation failure is only logged, so the test then passes without reaching the
            // later assertions.
            MyLog.error("Exception thrown during creating files");
        }
    }
}
