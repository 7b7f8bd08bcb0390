package it.renvalor.stadio.ghs.barcodeReader.nfc;

import java.util.HashMap;

public class TesseraDelTifosoHelper
{
    private static final HashMap<String, String> mIssuers;

    static
    {
        mIssuers = new HashMap<>();

        mIssuers.put("008", "Reggina Calcio");         // No.8 - Reggina Calcio
        mIssuers.put("009", "Empoli");                 // No.9 -Empoli
        mIssuers.put("011", "Fiorentina");             // No.11 - Fiorentina
        mIssuers.put("012", "Palermo");                // No.12 - Palermo
        mIssuers.put("013", "Roma");                   // No.13 - Roma
        mIssuers.put("014", "Juventus");               // No.14 - Juventus
        mIssuers.put("015", "Torino");                 // No.15 - Torino
        mIssuers.put("016", "Sampdoria");              // No.16 - Sampdoria
        mIssuers.put("018", "Lecce");                  // No.18 - Lecce
        mIssuers.put("020", "Cesena");                 // No.20 - Cesena
        mIssuers.put("021", "Siena");                  // No.21 - Siena
        mIssuers.put("022", "Genoa");                  // No.22 - Genoa
        mIssuers.put("023", "Catania");                // No.23 - Catania
        mIssuers.put("025", "Parma");                  // No.25 - Parma
        mIssuers.put("027", "Bologna");                // No.27 - Bologna
        mIssuers.put("029", "Cittadella");             // No.29 - Cittadella
        mIssuers.put("030", "Cagliari");               // No.30 - Cagliari
        mIssuers.put("032", "Lazio");                  // No.32 - Lazio
        mIssuers.put("034", "Ascoli");                 // No.34 - Ascoli
        mIssuers.put("035", "Grosseto");               // No.35 - Grosseto
        mIssuers.put("036", "Vicenza");                // No.36 - Vicenza
        mIssuers.put("037", "Bari");                   // No.37 - Bari
        mIssuers.put("038", "Atalanta");               // No.38 - Atalanta
        mIssuers.put("040", "Padova");                 // No.40 - Padova
        mIssuers.put("041", "Ancona");                 // No.41 - Ancona
        mIssuers.put("042", "Crotone");                // No.42 - Crotone
        mIssuers.put("043", "Varese");                 // No.43 - Varese
        mIssuers.put("044", "Napoli");                 // No.44 - Napoli
        mIssuers.put("045", "Udinese");                // No.45 - Udinese
        mIssuers.put("051", "Hellas Verona");          // No.51 - Hellas Verona
        mIssuers.put("061", "Fiorentina");             // No.61 - Fiorentina
        mIssuers.put("100", "FIGC");                   // No.100 - FIGC
    }

    public static String getIssuer(String code)
    {
        return mIssuers.get(code.substring(0, 3));
    }

    public static boolean isTesseraDelTifoso(String code)
    {
        if (code.length() != 12)
            return false;

        for (char c : code.toCharArray())
            if (c < '0' || c > '9')
                return false;

        return true;
    }
}
