package app.dora;

/**
 * Either field may be null; read them through the getters to get 0 instead.
 */
public final class OperatorCode {

  /**
   * Mobile network code and mobile country code; the getters return 0 when a value is unknown.
   */

  public Integer mnc;
  public Integer mcc;

  public Integer getMnc() {
    if (mnc == null) {
      return 0;
    } else {
      return mnc;
    }
  }

  public Integer getMcc() {
    if (mcc == null) {
      return 0;
    } else {
      return mcc;
    }
  }

}
