package kd.bos.login.api.model;

public enum FileTypeEnum {
    CSS(".css"),
    JS(".js");

    private String fileType;

    private FileTypeEnum(String fileTypeParameter) {
        this.fileType = fileTypeParameter;
    }


    /**
     * Exact, case-sensitive match on the extension with dot, such as ".css"; unknown or null input
     * falls back to JS.
     */
    public static FileTypeEnum getFileTypeEnumByFileType(String fileType) {

        FileTypeEnum fileTypeEnum = null;
        for (FileTypeEnum tempEnum : FileTypeEnum.values()) {
            if (tempEnum.fileType.equals(fileType)) {
                fileTypeEnum = tempEnum;
                break;
            }
        }
        //默认给js
        if (fileTypeEnum == null) {
            fileTypeEnum = JS;
        }
        return fileTypeEnum;
    }
}
