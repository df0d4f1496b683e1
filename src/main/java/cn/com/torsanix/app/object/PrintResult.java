/*
 * Wraps a reply as AppExchange, which holds a ReturnMsg text and a list of strings.
 */
package cn.com.torsanix.app.object;

import java.util.List;

public class PrintResult {

    /**
     * Unlike the AppExchange in BarCodeBindParams, this is not created with the object:
     * getAppExchange returns null until setAppExchange runs, so it must be checked before
     * ReturnMsg is read.
     */
    private AppExchangeEntity AppExchange;

    public AppExchangeEntity getAppExchange() {
        return AppExchange;
    }

    public void setAppExchange(AppExchangeEntity AppExchange) {
        this.AppExchange = AppExchange;
    }

    public static class AppExchangeEntity {
        private String ReturnMsg;
        private List<String> AppBarCodeEntity;

        public String getReturnMsg() {
            return ReturnMsg;
        }

        public void setReturnMsg(String ReturnMsg) {
            this.ReturnMsg = ReturnMsg;
        }

        public List<String> getAppBarCodeEntity() {
            return AppBarCodeEntity;
        }

        public void setAppBarCodeEntity(List<String> AppBarCodeEntity) {
            this.AppBarCodeEntity = AppBarCodeEntity;
        }
    }
}
