package app.util;

import android.location.Location;

public class AddressParser2 {
    String data = null;
    String prefix = Character.toString('\u0002');
    String suffix = Character.toString('\u0004');
    public AddressParser2(String pData)
    {
        data = pData;
    }

    public String getAddress()
    {
        String result = null;
        String txt_County = "";
        String txt_Town = "";
        String txt_str = "";
        String txt_pSection = "";
        String txt_Lane = "";
        String txt_Alley = "";
        String txt_AddrMemo = "";
        String txt_RoadNo = "";
        if (data.startsWith(prefix) && data.endsWith(suffix)) {
            data = data.substring(1);
            data = data.substring(0, data.length() - 1);
            data = AesCipher.decrypt(data, null);
        }
        String[] fields = data.split("\\" + "^");
        if (fields.length>0)
        {
            for (String s : fields) 
            {
                String[] pair = s.split("\\"+"=");
                if (pair.length>=2)
                {
                    String field = pair[0];
                    String content = pair[1];
                    if(field.equals("County"))
                    {
                        txt_County = content;
                    }
                    else if(field.equals("Town"))
                    {
                        txt_Town = content;
                    }
                    else if(field.equals("Street"))
                    {
                        txt_str = content;
                    }
                    else if(field.equals("PSection"))
                    {
                        txt_pSection = content;
                    }
                    else if(field.equals("Lane"))
                    {
                        txt_Lane = content;
                    }
                    else if(field.equals("Alley"))
                    {
                        txt_Alley = content;
                    }
                    else if(field.equals("RoadNo"))
                    {
                        txt_RoadNo = content;
                    }
                    else if(field.equals("AddrMemo"))
                    { 
                        txt_AddrMemo = content;
                    }
                }
            }

            //Write address text
            if (txt_str.endsWith("路") || txt_str.endsWith("街") || txt_str.endsWith("道")) {
                result = txt_County + txt_Town + txt_str;
                if(!txt_pSection.equals("")) {
                    result = result + txt_pSection + "段";
                }
                if(!txt_Lane.equals("")) {
                    result = result + txt_Lane + "巷";
                }
                if(!txt_Alley.equals("")) {
                    result = result + txt_Alley + "弄";
                }
                if(!txt_RoadNo.equals("")) {
                    result = result + txt_RoadNo + "號";
                }
            } else {
                String[] pieces = txt_AddrMemo.split(" ");
                result = txt_County + txt_Town + pieces[0];
            }
        }
        return result;
    }

    public Location getLocation()
    {
        if (data.startsWith(prefix) && data.endsWith(suffix)) {
            data = data.substring(1);
            data = data.substring(0, data.length() - 1);
            data = AesCipher.decrypt(data, null);
        }
        String[] fields = data.split("\\" + "^");
        double latCoord = 0;
        double lonCoord = 0;
        if (fields.length > 0) {
            for (String s : fields) 
            {
                String[] pair = s.split("\\"+"=");
                if (pair.length >= 2)
                {
                    String field = pair[0];
                    String content = pair[1];
                    if (field.equals("Lat")) {
                        latCoord = Double.parseDouble(content);
                    } else if(field.equals("Lon")) {
                        lonCoord = Double.parseDouble(content);
                    }
                }
            }
        }
        Location result = new Location("Original");
        result.setLatitude(latCoord);
        result.setLongitude(lonCoord);
        return result;
    }
}
