package dtv.jmx.html;

/**
 * Classes that implement this interface generate dynamic html contents on request.
 */
public interface IHtmlReporter {

   /**
    * Gets the report.
    * 
    * @return the report
    */
   String getReport();

}
