/*
 * Operations for writing SIAP results, an error message, or metadata information.
 */
package esac.archive.nxsa.sl.web.view.siap;

public interface ISiapDisplay {

   void show();
   
   void showError(String errMsg);
    
   void showMetadataInfo();
   
}
