/*
 * Quality modes, each with a display name returned by toString and a numeric index; get maps 1, 2
 * and 3 to their modes and any other number to UNKNOW_MODE, so get(0) or get(7) gives UNKNOW_MODE.
 */
package com.zalnera.editersdk.demo.model;

public enum PlayMode {
    UNKNOW_MODE("UNKNOW_MODE", 0),
    GAOQING("高清", 1),
    BIAOQING("标清", 2),
    CHAOQING("超清", 3);

    private String name;
    private int index;

    private PlayMode(String name, int index){
        this.name = name;
        this.index = index;
    }

    @Override
    public String toString() {
        return name;
    }

    public static PlayMode get(int index) {
        if(index ==1){
            return GAOQING;
        }else if(index ==2){
            return BIAOQING;
        }else if(index ==3){
            return CHAOQING;
        }else{
            return UNKNOW_MODE;
        }
    }
}
