/**
 * Receives the text typed into ScreenManager.dataStore while it is the store's listener
 * (TextInputField, CharacterScreen).
 */
public interface TextListener {
    void setInputText(String text);
}
