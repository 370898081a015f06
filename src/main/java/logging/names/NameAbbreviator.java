package logging.names;

public enum NameAbbreviator {
  ;

  public static String abbreviate(final String fqClassName, final int pathLength) {

    int j = fqClassName.lastIndexOf('.');
    int i = (j != -1) ? 1 : 0;
    
    // step back one '.' at a time until pathLength trailing segments are covered
    while (i < pathLength && j > -1) {
      j--;
      j = fqClassName.lastIndexOf('.', j);
      
      if (j != -1) {
        i++;
      }
    }

    if (j > -1 && i <= pathLength) {
      return fqClassName.substring(j + 1);
    } else {
      return fqClassName;
    }
    
  }

}
