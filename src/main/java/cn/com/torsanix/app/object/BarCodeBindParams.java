/*
 * Holds a bar-code binding request as nested levels: the root wraps AppExchange, which wraps
 * AppBarCodeBind, which wraps Head, and Head carries the waybill fields plus a list of BarCode
 * items. The three wrapper levels are created with their parents, so a new object can be filled
 * through getAppExchange().getAppBarCodeBind().getHead() at once; only the BarCode list starts as
 * null.
 */
package cn.com.torsanix.app.object;

import java.util.List;

public class BarCodeBindParams {

    /**
     * Created with the object, so getAppExchange returns null only after setAppExchange has been
     * given null.
     */
    private AppExchangeEntity AppExchange=new AppExchangeEntity();

    public AppExchangeEntity getAppExchange() {
        return AppExchange;
    }

    public void setAppExchange(AppExchangeEntity appExchange) {
        AppExchange = appExchange;
    }

    public static class AppExchangeEntity {
        private AppBarCodeBindEntity AppBarCodeBind=new AppBarCodeBindEntity();

        public AppBarCodeBindEntity getAppBarCodeBind() {
            return AppBarCodeBind;
        }

        public void setAppBarCodeBind(AppBarCodeBindEntity appBarCodeBind) {
            AppBarCodeBind = appBarCodeBind;
        }

        public static class AppBarCodeBindEntity {
            /**
             * Created with its parent like the levels above; passing null to setHead undoes that,
             * and a call on the result of getHead then throws NullPointerException.
             */
            private HeadEntity Head=new HeadEntity();

            public HeadEntity getHead() {
                return Head;
            }

            public void setHead(HeadEntity head) {
                Head = head;
            }

            public static class HeadEntity {
                private String WBCode;//运单号
                /**
                 * Position, Longitude and Latitude are kept as free text; nothing here parses or
                 * range-checks them.
                 */
                private String Position;
                private String Longitude;
                private String Latitude;
                /**
                 * Null until setBarCode runs; the getter returns this same list, so items added
                 * through it become part of the request.
                 */
                private List<BarCodeEntity> BarCode;

                public String getWBCode() {
                    return WBCode;
                }

                public void setWBCode(String WBCode) {
                    this.WBCode = WBCode;
                }

                public String getPosition() {
                    return Position;
                }

                public void setPosition(String Position) {
                    this.Position = Position;
                }

                public String getLongitude() {
                    return Longitude;
                }

                public void setLongitude(String Longitude) {
                    this.Longitude = Longitude;
                }

                public String getLatitude() {
                    return Latitude;
                }

                public void setLatitude(String Latitude) {
                    this.Latitude = Latitude;
                }

                public List<BarCodeEntity> getBarCode() {
                    return BarCode;
                }

                public void setBarCode(List<BarCodeEntity> BarCode) {
                    this.BarCode = BarCode;
                }

                public static class BarCodeEntity {
                    /**
                     * Declaring the one-argument constructor removes Java's implicit no-argument
                     * one, so this empty constructor keeps new BarCodeEntity() available for code
                     * that creates the item first and calls setItem later.
                     */
                    public BarCodeEntity() {
                    }

                    public BarCodeEntity(String item) {
                        this.Item = item;
                    }

                    private String Item;

                    public String getItem() {
                        return Item;
                    }

                    public void setItem(String Item) {
                        this.Item = Item;
                    }
                }
            }
        }
    }
}
