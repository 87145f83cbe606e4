/*
 * Card data registered with Kryo for the network. It holds the text, the type, a blank count and
 * an id taken from a static counter by every constructor except the empty one.
 */
package tech.dorberen.yousuck.server;

public class CardInfo {
    public String text;
    public CardInfo.TYPE type;
    public boolean remote = false;
    public int id;

    /**
     * Backs id; each constructor other than the empty one takes its current value and then
     * increments it.
     */
    private static int nextID = 0;

    public int blanks;

    public enum TYPE {QUESTION("Question"), ANSWER("Answer"), GHOST("Ghost"), PLAYER("Player"), HELP("HelpCard");
        private String type;

        TYPE(String type){
            this.type = type;

        }

        @Override
        public String toString() {
            return type;
        }
    }

    public CardInfo(){
        //Used by Kryo
    }

    public CardInfo(String text, CardInfo.TYPE type){
        this.text = text;
        this.type = type;
        this.id = nextID++;
    }

    public CardInfo(final String[] texts, CardInfo.TYPE type){
        StringBuilder builder = new StringBuilder();
        for (String text : texts){
            if (text.length() == 0){
                builder.append("_");
            } else {
                builder.append(text);
                if (!text.equals(texts[texts.length-1])) {
                    builder.append("_");
                }
            }

        }

        this.text = builder.toString();
        this.type = type;
        this.id = nextID++;
        this.blanks = texts.length - 1;
    }

    public CardInfo(CardInfo.TYPE type){
        this("", type);
    }

    public CardInfo(String text, int pick, CardInfo.TYPE type){
        this(text, type);

        this.blanks = pick;
    }
}
